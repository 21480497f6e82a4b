package com.telraren.eitvcloudapi.network.responses;

/**
 * Only its type is read: it tells this reply apart in shared callbacks.
 */
public class RatingCommentResponse {
}
