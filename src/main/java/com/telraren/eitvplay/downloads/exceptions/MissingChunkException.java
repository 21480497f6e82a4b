/*
 * Checked exception for the download code.
 */
package com.telraren.eitvplay.downloads.exceptions;

/**
 * A media chunk could not be fetched, so the download cannot complete.
 */
public class MissingChunkException extends Exception {
    public MissingChunkException(String chunkUrl) {
        // The message names the failing chunk's URL after "Missing chunk: ".
        super("Missing chunk: " + chunkUrl);
    }
}
