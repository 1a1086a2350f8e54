/*
 * Turns a received ApiResponse into the base response type through the ApiResponse constructor.
 */
package qsbk.app.core.net.response;

public class BaseResponse extends ApiResponse {

    public BaseResponse(ApiResponse response) {
        super(response);
    }
}
