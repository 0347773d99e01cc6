/*
 * Implements the commons-httpclient PartSource contract for multipart parts. getLength returns 0,
 * and getFileName and createInputStream both return null.
 */
package com.zaltavio.api.v2.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

public class InputStreamSource implements PartSource
{
    @Override
    public long getLength()
    {
        return 0;
    }

    @Override
    public String getFileName()
    {
        return null;
    }

    @Override
    public InputStream createInputStream() throws IOException
    {
        return null;
    }

}
