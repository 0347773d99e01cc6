package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services API token passed to {@link GoogleApiClient.Builder#addApi}.
 */
public final class Api {
}
