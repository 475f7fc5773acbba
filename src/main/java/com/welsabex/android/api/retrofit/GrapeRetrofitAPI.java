/*
 * Declares the Retrofit endpoints for the chat backend. Chat configuration is the one plain GET.
 * Every other method is a POST to the shared RPC path "lp/rpc/", so the URL never picks the
 * operation. For the body classes in this package, the body's ns and action fields pick it
 * instead. Each RPC result comes back inside a ResponseWrapper. All methods return RxJava
 * Observables except the message publish call, which returns a Retrofit Call.
 */
package com.welsabex.android.api.retrofit;

import com.welsabex.android.api.JoinMultipleRoomsResponse;
import com.welsabex.android.api.SearchFilesResponse;
import com.welsabex.android.api.lp.ResponseWrapper;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.ChannelsOverviewResponse;
import com.welsabex.android.api.models.ChatConfig;
import com.welsabex.android.api.models.GetRoomsResponse;
import com.welsabex.android.api.models.GrapeCall;
import com.welsabex.android.api.models.GrapeCallToken;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.SearchChannelsResponse;
import com.welsabex.android.api.models.User;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResponse;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.ListMemberResponse;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit builds the implementation from this interface. Because every RPC method posts to the
 * same path, a new operation needs a new body type and a method typed with its expected result,
 * not a new URL.
 */
public interface GrapeRetrofitAPI {

    /**
     * Only GET endpoint: the result is parsed straight into ChatConfig with no ResponseWrapper
     * around it.
     */
    @GET("api/chat/config/")
    Observable<ChatConfig> getChatConfig();

    @POST("lp/rpc/")
    Observable<ResponseWrapper<GetRoomsResponse>> getRooms(@Body GetRoomsBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<ChannelsOverviewResponse>> getOverview(@Body GetOverviewBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<ChannelsOverviewResponse>> getPinnedOverview(@Body GetPinnedOverviewBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<ArrayList<ChannelMessage>>> getHistory(@Body GetHistoryBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<SearchChannelsResponse>> searchChannels(@Body SearchChannelsBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<SearchFilesResponse>> searchFilesInChannel(@Body SearchFilesInChannelBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Channel>> openPrivateMessage(@Body OpenPrivateMessageBody body);

    /**
     * Returns a Call instead of an Observable, so the caller runs it with execute or enqueue. A
     * Retrofit Call runs once; a retry needs clone().
     */
    @POST("lp/rpc/")
    Call<ResponseWrapper<String>> publishMessage(@Body PublishMessageBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<String>> publishMessageRead(@Body PublishMessageReadBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Channel>> createRoom(@Body CreateRoomBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<SearchUsersResponse>> searchUsers(@Body SearchUsersBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<GrapeSearchResponse>> grapeSearch(@Body GrapeSearchBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<User>> getUser(@Body GetUserBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<User>> getProfile(@Body GetProfileBody body);

    /**
     * Typing the payload as Object lets Gson parse whatever comes back into generic maps, lists,
     * strings, numbers or booleans, so callers usually look only at the wrapper.
     */
    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> setProfile(@Body SetProfileBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> joinRoom(@Body JoinRoomBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> leaveRoom(@Body LeaveRoomBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> inviteUsersToRoom(@Body InviteUsersToRoomBody body);

    /**
     * Reuses SearchUsersResponse, so call-user search results have the same q, results and total
     * shape as ordinary user search.
     */
    @POST("lp/rpc/")
    Observable<ResponseWrapper<SearchUsersResponse>> searchCallUsers(@Body CallSearchUserBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Channel>> getChannel(@Body GetChannelBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> renameRoom(@Body RenameRoomBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JoinMultipleRoomsResponse>> joinMultipleRooms(@Body JoinMultipleRoomsBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<GrapeSearchResult>> getGrapeObjectDetail(@Body GetGrapeObjectDetail body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<ListMemberResponse>> listMembers(@Body ListMembersBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Organization>> getOrganization(@Body GetOrganizationBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<ChannelMessage>> getMessage(@Body GetMessageBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> deleteMessage(@Body DeleteMessageBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> updateMessage(@Body UpdateMessageBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<GrapeCall>> getGrapeCall(@Body CallGetBody body);

    /**
     * JsonObject keeps the raw JSON tree of the result, so the caller reads fields by name rather
     * than through a model class.
     */
    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonObject>> callAnswer(@Body CallAnswerBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonObject>> callCalling(@Body CallCallingBody body);

    /**
     * JsonNull as the payload type means no result value is expected from cancelling; the same
     * typing is used for the other call actions that return nothing.
     */
    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonNull>> callCancel(@Body CallCancelBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonNull>> callCancelInvite(@Body CallCancelInviteBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonNull>> callFinish(@Body CallFinishBody body);

    /**
     * Gson parses the result's JSON array directly into a GrapeCall array.
     */
    @POST("lp/rpc/")
    Observable<ResponseWrapper<GrapeCall[]>> getAllGrapeCalls(@Body CallGetCallsBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<GrapeCallToken>> callGetToken(@Body CallGetTokenBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonNull>> callReject(@Body CallRejectBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonNull>> inviteUsersToCall(@Body CallInviteBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<JsonObject>> callKeepAlive(@Body CallKeepAliveBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> deleteRoom(@Body DeleteRoomBody body);

    @POST("lp/rpc/")
    Observable<ResponseWrapper<Object>> deleteAttachment(@Body DeleteAttachmentBody body);

    /**
     * Gson turns the JSON object's string keys into Integer map keys. The body sends a limit of 1,
     * so each list is meant to hold a single most recent message.
     */
    @POST("lp/rpc/")
    Observable<ResponseWrapper<HashMap<Integer, ArrayList<ChannelMessage>>>> loadLastMessageOfEachRoomUserIsMemberOf(
        @Body LoadLastMessageOfEachRoomUserIsMemberOf body);

}
