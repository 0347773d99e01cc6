package com.zaltavio.util;

import android.os.AsyncTask;

import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;

/**
 * AsyncTask that runs a request off the UI thread and reports the result on the UI thread.
 */
public abstract class ClientTask<T> extends AsyncTask<Void, Void, RestResponse<T>>
{
    /**
     * Exception thrown by the request on the worker thread.
     */
    private Exception exception;

    /**
     * If the request was successfully executed.
     *
     * @param result result of the request made.
     */
    public abstract void success(T result);

    /**
     * If the request was unsuccessfully executed.
     *
     * @param meta meta data associated with the failed request; can be null.
     */
    public abstract void fail(RestMeta meta);

    /**
     * Executed after the request has completed regardless of success or failure.
     */
    public void always() {}

    /**
     * The actual request to perform.
     *
     * @return response object
     */
    public abstract RestResponse<T> doInBackground();

    /**
     * Catches every exception so it surfaces later as fail(null) instead of escaping on the worker
     * thread.
     */
    @Override
    protected final RestResponse<T> doInBackground(Void... voids) {
        RestResponse<T> response = null;
        try {
            response = doInBackground();
        } catch (Exception e) {
            // Can't directly throw on non-UI thread
            exception = e;
        }
        return response;
    }

    @Override
    protected final void onPostExecute(RestResponse<T> result) {
        // A null response and a thrown exception both report failure with no meta.
        if (result == null || exception != null) {
            fail(null);
        } else if (result.meta.code >= 200 && result.meta.code <= 299) {
            success(result.response);
        } else {
            fail(result.meta);
        }
        // Runs after both success and fail, and always last.
        always();
    }
}
