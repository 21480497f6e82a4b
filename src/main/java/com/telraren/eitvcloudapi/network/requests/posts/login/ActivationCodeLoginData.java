package com.telraren.eitvcloudapi.network.requests.posts.login;

/**
 * Body of ActivationCodeLoginRequest, which nothing calls.
 */
public class ActivationCodeLoginData {
}
