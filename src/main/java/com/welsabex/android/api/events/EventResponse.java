package com.welsabex.android.api.events;

import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * This can encapsulate both error responses and success responses from events.
 *
 */
public abstract class EventResponse<T> {

    public static final String DEFAULT_TAG = "DEFAULT_TAG";
    public static final String CHANNEL_OVERVIEW_FAVORITES_TAG = "CHANNEL_OVERVIEW_FAVORITES";
    private T response;
    private Throwable error;
    private String serverErrorMessage;
    private String serverErrorType;
    private String eventTag;
    private Runnable mRecoveryRunnable;

    public T getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }


    /**
     * Should the message be shown to the user? Only certain server error types are allowed.
     *
     * @return
     */
    public boolean shouldShowMessageToUser() {
        // The type list acts as an allow-list. Any other server type, such as a new one, hides the
        // message from the user.
        return getServerErrorType() != null && (getServerErrorType().equals("MessageEditTimeoutExceeded") ||
                getServerErrorType().equals("NotAuthorized") ||
                getServerErrorType().equals("DefaultTeamRoomRestriction") ||
                getServerErrorType().equals("ForwardValidationError") ||
                getServerErrorType().equals("NotFoundError") ||
                getServerErrorType().equals("UnknownError") ||
                getServerErrorType().equals("InvalidOperation") ||
                getServerErrorType().equals("SessionError") ||
                getServerErrorType().equals("OutOfRangeError"));
    }

    /**
     * Get the error message from the response. This is typically a server message and can be both application or
     * general errors.
     *
     * @return
     */
    public String getServerErrorMessage() {
        // A null type means the message came from setError(Throwable, String) or was never parsed.
        // It is returned as is, even if null.
        if(serverErrorType == null) {
            return serverErrorMessage;
        }else{
            // A known type that is not on the allow-list returns null, so callers must handle a
            // null message even when an error is set.
            if(!shouldShowMessageToUser()) {
                return null;
            }else {
                return serverErrorMessage;
            }
        }
    }

    /**
     * Get the error type from the response. This is typically a server string
     *
     * @return
     */
    public String getServerErrorType() {
        return serverErrorType;
    }

    /**
     * Get the tag for this event. This may be used to override destination subscriber information.
     *
     * @return
     */
    public String getEventTag() {
        return eventTag;
    }

    /**
     * Set the response for this event. This should typically only be done on success from a server request.
     *
     * @param response
     * @return eventResponse
     */
    public EventResponse<T>  setResponse(T response) {
        this.response = response;
        return this;
    }

    /**
     * Sets the recovery runnable, if any
     *
     * @param recoveryRunnable
     */
    public EventResponse<T> setRecoveryRunnable(Runnable recoveryRunnable) {
        this.mRecoveryRunnable = recoveryRunnable;
        return this;
    }

    /**
     * Sets the error for this event response. This should typically only be set on error from a server request.
     *
     * @param error
     * @param message
     * @return eventResponse
     */
    public EventResponse<T> setError(Throwable error, String message) {
        // Clears any earlier type so that the message is always shown through
        // getServerErrorMessage.
        this.error = error;
        this.serverErrorMessage = message;
        this.serverErrorType = null;
        return this;
    }

    /**
     * Sets the error for this event response. This should typically only be set on error from a server request.
     *
     * @param error
     * @return eventResponse
     */
    public EventResponse<T> setError(Throwable error) {
        // The error is stored before parsing, so it is kept even when the body cannot be read.
        this.error = error;
        try {
            // Works only for a retrofit HttpException whose body is JSON with both "message" and
            // "type". Otherwise the catch leaves the old message and type unchanged. If "message"
            // parses but "type" is missing, the new message is kept with the old type.
            JSONObject jsonObject = new JSONObject(((HttpException)error).response().errorBody().string());
            this.serverErrorMessage = jsonObject.getString("message");
            this.serverErrorType = jsonObject.getString("type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Sets the tag for the event. This can be used to override specific calls from an activity or fragment.
     *
     * @param eventTag
     * @return eventResponse
     */
    public EventResponse<T> setEventTag(String eventTag) {
        this.eventTag = eventTag;
        return this;
    }

    /**
     * Callback for a single result, posted on the main thread by WebSocketAPICallHandler.
     */
    public interface IEventResponse<T> {
        void onResponse(EventResponse<T> eventResponse);

    }

}
