/*
 * Checked exception whose message is supplied entirely by the thrower.
 */
package com.telraren.eitvplay.downloads.exceptions;

/**
 * The device has less free space than the download needs.
 */
public class NoSpaceLeftException extends Exception {
    public NoSpaceLeftException(String message) {
        super(message);
    }
}
