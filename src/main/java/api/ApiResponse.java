/*
 * Common envelope for API replies: a result code, a message and the typed data.
 */
package api;

/**
 * 接口返回的统一结构
 */
public class ApiResponse<T> {
    public int code;
    public String message;
    public T data;
}
