/*
 * Reply to deleting a comment, with DefaultStatusResponse's fields unchanged.
 */
package com.telraren.eitvcloudapi.network.responses;

public class DeleteCommentResponse extends DefaultStatusResponse {
}
