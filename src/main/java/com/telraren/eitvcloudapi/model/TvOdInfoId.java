/*
 * Gson wrapper with the record under the key tvod.
 */
package com.telraren.eitvcloudapi.model;

/**
 * Reply to the request for one of the user's TVODs.
 */
public class TvOdInfoId {
    public TvOdInfo tvod;
}
