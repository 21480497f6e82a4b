/*
 * Reply carrying the PagSeguro session id under its own JSON key.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

public class PagSeguroSessionIdResponse {
    @SerializedName("pagseguro_session_id") public String pagseguro_session_id;
}
