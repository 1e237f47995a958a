package com.norderia.sns.platforms.me2day;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface defining a source for MultipartRequestEntities.
 * 
 */
public interface PartSource {

    /**
     * Gets the length of this source.
     * 
     * @return the total length of this part in bytes
     */
    public long getLength();

    /**
     * Gets the file name.
     * 
     * @return the last part of the name. Full path names should be stripped
     * by the implementation.
     */
    public String getFileName();


    /**
     * Creates a new InputStream for reading from the source.
     * 
     * @return InputStream
     * @throws IOException
     */
    public InputStream createInputStream() throws IOException;

}
