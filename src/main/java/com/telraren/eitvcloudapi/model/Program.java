/*
 * Gson wrapper for a single programme reply: the programme under info, plus a rating string.
 */
package com.telraren.eitvcloudapi.model;

public class Program {
    public ProgramInfo info;
    public String rating;
}
