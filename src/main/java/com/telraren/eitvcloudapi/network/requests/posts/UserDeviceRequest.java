/*
 * Registers and unregisters a device for a user, and both calls report back through
 * DefaultStatusResponse.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.telraren.eitvcloudapi.model.user.UserDevice;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserDeviceRequest {

    /**
     * The path starts with a slash, so it resolves from the host root and not under the base URL's
     * path.
     */
    @POST("/management/users/{user_id}/devices")
    Call<DefaultStatusResponse> registerUserDevice(
            @Path("user_id") String user_id, @Body UserDevice userDevice
    );

    /**
     * Sends no body; the device is chosen only by its id in the path.
     */
    @DELETE("/management/users/{user_id}/devices/{device_id}")
    Call<DefaultStatusResponse> unregisterUserDevice(
            @Path("user_id") String user_id, @Path("device_id") String device_id
    );
}
