/*
 * Retrofit callback whose response and failure handlers both do nothing.
 */
package com.telraren.eitvcloudapi.network.utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stands in for a missing callback: the reply is dropped.
 */
public class EmptyCallback implements Callback<Object> {
    /**
     * Neither the body nor the error is read.
     */
    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
    }
}
