/*
 * Wraps a rewards REST API for an Android app: each endpoint method builds a Request with an HTTP
 * method, a path, optional parameters and the response key and type it expects, then hands it to
 * executeRequest. The overridden executeRequest turns the path into a full URL, sends it through
 * the shared requestUtil and lets requestAdapter fill the request's response from the returned
 * text. The two login methods post an OAuth password grant to the token endpoint, which sits
 * outside the API path. They keep the resulting token in the inherited accessToken field, which
 * every later request reads. When userLogin has supplied an Android context, the token is also
 * written to the "token" preferences file, and getAccessToken(Context) can load it back after a
 * restart.
 */
package com.zaltavio.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavio.api.v2.MoglClient;
import com.zaltavio.api.v2.Request;
import com.zaltavio.api.v2.exceptions.LoginException;
import com.zaltavio.api.v2.model.OAuthResponse;
import com.zaltavio.api.v2.model.RestAlert;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestBusinessTxSummary;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestCard;
import com.zaltavio.api.v2.model.RestCollectionItem;
import com.zaltavio.api.v2.model.RestDevice;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.api.v2.model.RestFundraiserSummary;
import com.zaltavio.api.v2.model.RestFundraiserUserTotal;
import com.zaltavio.api.v2.model.RestMetro;
import com.zaltavio.api.v2.model.RestMetroSummary;
import com.zaltavio.api.v2.model.RestOfferLink;
import com.zaltavio.api.v2.model.RestPayable;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestSearch;
import com.zaltavio.api.v2.model.RestTransaction;
import com.zaltavio.api.v2.model.RestUpgradeAction;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.api.v2.model.RestUserDonation;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.api.v2.util.CommonsHttpRequestUtil;
import com.zaltavio.api.v2.util.HttpRequestUtil;
import com.zaltavio.api.v2.util.JacksonRequestAdapter;
import com.zaltavio.api.v2.util.MethodType;
import com.zaltavio.api.v2.util.RequestAdapter;
import com.zaltavio.api.v2.util.TypeReference;
import com.zaltavio.model.FundraiserCombinedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Client that sends every call to apiHost() + "/api/v2" through the overridden executeRequest,
 * adding client_id to each URL and the access token held in memory to each request's parameters.
 */
public class ExtendedMoglClient extends MoglClient {
	
	/**
	 * Both helpers are built once in the constructor and shared by the login methods and
	 * executeRequest; requestUtil performs the HTTP call and returns the body as a string, and
	 * requestAdapter turns that string into model objects.
	 */
	private HttpRequestUtil requestUtil;
	private RequestAdapter requestAdapter;
	
	// The host comes from the JVM setting api.host, read on each call; the given host is the default.
	private static String apiHost() {
		// The property is read again on every call, so setting api.host redirects all later
		// requests and logins without building a new client; the default applies only when the
		// property is unset.
		return System.getProperty("api.host", "https://api.rewards.example");
	}
	
	/**
	 * clientId is appended to every API URL by executeRequest and sent as a form field by both
	 * login methods; clientSecret is read only by the two login methods.
	 */
	private String clientId;
	private String clientSecret;
	// accessToken is the inherited MoglClient field, so MoglClient.getAccessToken() sees it.
	private Context context;
	
	
	public ExtendedMoglClient(String clientId, String clientKey) {
		// This class also keeps its own copies in clientId and clientSecret, because its
		// overridden methods read those fields directly.
		super(clientId, clientKey);
		
		// These are the concrete helpers every request in this class goes through.
		requestUtil = new CommonsHttpRequestUtil();
		requestAdapter = new JacksonRequestAdapter();
		
		this.clientId = clientId;
		this.clientSecret = clientKey;
	}
	
	/**
	 * The context field is set only by userLogin. Before that (usersLogin alone) the token is held
	 * in memory only.
	 */
	@Override
	public void setAccessToken(String accessToken) {
		// The in-memory field is set first, so the next request carries the new token even when
		// there is no context and nothing gets persisted.
		this.accessToken = accessToken;
		if (context == null) {
			return;
		}
		
		// Both the file name and the key are "token", matching the other two token methods, so a
		// value written here is exactly what getAccessToken(Context) reads back.
		SharedPreferences setPref = context.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setPref.edit();

		editor.putString("token", accessToken);
		// commit writes synchronously, so the caller waits until the token is stored.
		editor.commit();
	}

	/**
	 * Despite its name, this overload writes null under "token", which removes the stored token.
	 * It leaves the in-memory accessToken unchanged, so requests keep sending the old token until
	 * it is replaced.
	 */
	public void setAccessToken(Context context) {
		SharedPreferences setPref = context.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setPref.edit();

		editor.putString("token", null);
		editor.commit();
	}

	/**
	 * The stored value replaces the in-memory token even when nothing is stored. In that case
	 * accessToken becomes null and executeRequest stops adding access_token to requests.
	 */
	public String getAccessToken(Context activity) {

		SharedPreferences settings = activity.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		accessToken = settings.getString("token", null);
		return accessToken;
	}
	
	/**
	 * Returns business list 
	 * @return the response holding the matching businesses
	 */
	public RestResponse<RestSearch<RestBusiness>> venuesSearch(Map<String, Object> venuesParams) {
		
		// The caller's map supplies every search filter unchanged. "results" names the response
		// key the adapter reads, and the anonymous TypeReference keeps the generic type
		// RestSearch<RestBusiness> available for deserialising.
		Request<RestSearch<RestBusiness>> request = Request.createRequest(MethodType.POST, "/venues/search")
				.addParams(venuesParams)
				.expects("results", new TypeReference<RestSearch<RestBusiness>>(){});
		
		return executeRequest(request);
	}
	
	/**
	 * Returns business
	 * @return business for given id 
	 */
	public RestResponse<RestBusiness> venueLookup(String venueId) {
		
		// The id is concatenated without escaping; a null id yields the path "/venues/null".
		Request<RestBusiness> request = Request.createRequest(MethodType.GET, "/venues/" + venueId)
				.expects("business", RestBusiness.class);
		
		return executeRequest(request);
	}
	
	/**
	 * Returns venue summary
	 * 
	 * @return the summary for the given venue
	 */
	public RestResponse<RestResults<RestBusinessTxSummary>> venueSummary(String businessId, Map<String, Object> venueSummaryParams){
		
		// The summary path is nested under the business id, and the caller's map carries any
		// filters for it.
		Request<RestResults<RestBusinessTxSummary>> request = Request.createRequest(MethodType.GET, "/venues/"+ businessId +"/summary")
				.addParams(venueSummaryParams)
				.expects("results", new TypeReference<RestResults<RestBusinessTxSummary>>(){});
		
		return executeRequest(request);
	}
	
	public RestResponse<RestCollectionItem> addVenueBookmark(String businessId) {
		
		// Adding a bookmark returns the created collection item under the "item" key.
		Request<RestCollectionItem> request = Request.createRequest(MethodType.POST, "/venues/" + businessId +"/bookmark")
				.expects("item", RestCollectionItem.class);
		
		return executeRequest(request);
	}
	
	public RestResponse<Boolean> removeVenueBookmark(String businessId) {
		
		// Removal is a POST to its own path rather than an HTTP DELETE, and the answer is a single
		// boolean under "result".
		Request<Boolean> request = Request.createRequest(MethodType.POST, "/venues/" + businessId +"/removeBookmark")
				.expects("result", Boolean.class);
		
		return executeRequest(request);
	}
	
	/**
	 * Returns User Data
	 * @return User data for given id
	 */
	public RestResponse<RestUser> userGet(String userId) {
		
		// The user object is read from the "user" key, the same key the signup, update and photo
		// calls use.
		Request<RestUser> request = Request.createRequest(MethodType.GET,  "/users/"+userId)
				.expects("user", RestUser.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestUserTxSummary> userSummary(String userId) {
		
		Request<RestUserTxSummary> request = Request.createRequest(MethodType.GET,  "/users/"+ userId + "/summary")
				.expects("userSummary", RestUserTxSummary.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestBusinessUserTotal>>  userVenueHistory(String userId, Map<String, Object> userVenueParams){
		
		// Venue history is looked up by user id, while userVenueTotals below uses the same result
		// type but is looked up by venue id.
		Request<RestResults<RestBusinessUserTotal>> request = Request.createRequest(MethodType.GET, "/users/"+ userId +"/venueHistory")
				.addParams(userVenueParams)
				.expects("results", new TypeReference<RestResults<RestBusinessUserTotal>>(){});
		
		return executeRequest(request);
	}
	

	public RestResponse<RestResults<RestBusinessUserTotal>>  userVenueTotals(String venueId, Map<String, Object> venueUserParams){
		
		Request<RestResults<RestBusinessUserTotal>> request = Request.createRequest(MethodType.GET, "/venues/"+ venueId +"/userVenueTotals")
				.addParams(venueUserParams)
				.expects("results", new TypeReference<RestResults<RestBusinessUserTotal>>(){});
		
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestTransaction>> userTransactions(String userId) {
		
		// Unlike most list calls here, the payload sits under "transactions" rather than
		// "results".
		Request<RestResults<RestTransaction>> request = Request.createRequest(MethodType.GET,  "/users/"+ userId +"/transactions")
				.expects("transactions", new TypeReference<RestResults<RestTransaction>>(){});
		
		return executeRequest(request);
	}
	

	public RestResponse<RestUser> usersSignup(Map<String, Object> signupParams) {
		// The signup map is sent as given, and the new user comes back under "user".
		Request<RestUser> request = Request.createRequest(MethodType.POST, "/users", true)
				.addParams(signupParams)
				.expects("user", RestUser.class);
		
		return executeRequest(request);
	}
	
	public RestResponse<RestOfferLink> activateOffer(String email, int offerId){
		// The parameters are built from the arguments: the email is sent under the name
		// "usertoken" and the offer id under "offer".
		Map<String, Object> activateOfferParams = new HashMap<String, Object>();
		 activateOfferParams.put("usertoken", email);
		 activateOfferParams.put("offer", offerId);
		 
		Request<RestOfferLink> request = Request.createRequest(MethodType.POST, "/users/offers/link", true)
				.addParams(activateOfferParams)
				.expects("offerLink", RestOfferLink.class);
		
		return executeRequest(request);
	}
	
	public RestResponse<Boolean> userForgotPassword(String email){
		 
		// A single name and value pair goes straight to addParams, so no map is needed.
		Request<Boolean> request = Request.createRequest(MethodType.POST, "/users/forgotPassword")
				.addParams("email", email)
				.expects("result", Boolean.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestAlert>> userAlerts(Map<String, Object> alertParams) {
		// The alert filters come only from the caller's map; passing it through unchanged keeps
		// paging or other options in the caller's hands.
		Request<RestResults<RestAlert>> request = Request.createRequest(MethodType.GET, "/users/alerts")
				.addParams(alertParams)
				.expects("results", new TypeReference<RestResults<RestAlert>>(){});
		return executeRequest(request);
	}
	
	
	public RestResponse<RestUser> userAlertsDismiss(Map<String, Object> userAlertParams) {
		Request<RestUser> request = Request.createRequest(MethodType.POST, "/users/alertsDismiss")
				.addParams(userAlertParams)
				.expects("user", new TypeReference<RestUser>(){});
		return executeRequest(request);
	}

	/**
	 * Serialized per instance with usersLogin. Unlike usersLogin, this never throws; every failure
	 * is printed and gives null.
	 */
	public synchronized String userLogin(String userName, String password, Context context)
	{
		// The context is stored before the request is sent, so it stays set even if the login then
		// fails. Later setAccessToken calls, including those made by usersLogin, persist through
		// it.
		this.context = context;
		// The token URL is built here rather than through executeRequest. As a result, client_id
		// travels only as a form field and no access_token is attached.
		String endPoint = apiHost() + "/oauth/token";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("username", userName);
		params.put("password", password);
		// The password grant exchanges the user's name and password directly for a token.
		params.put("grant_type", "password");
		params.put("code", "token");

		
		// Any exception here, including the LoginException thrown below, skips storing the token
		// and gives null, while the token held before stays in memory.
		try{
			// The raw body is parsed straight into an OAuthResponse instead of going through a
			// Request's expected key.
			String strResponse = requestUtil.executeMethod(MethodType.POST, endPoint, params);
			OAuthResponse oauthResponse = requestAdapter.adapt(OAuthResponse.class, strResponse);

			// A missing response and a response without access_token both count as failure; the
			// server's error_description is passed on only when a response exists.
			if (oauthResponse == null || oauthResponse.access_token == null) {
				throw new LoginException(oauthResponse == null ? null : oauthResponse.error_description);
			}

			// Persist the access token
			this.accessToken = oauthResponse.access_token;
			// With a context stored, this also writes the token to the "token" preferences.
			setAccessToken(accessToken);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		// On success this returns the token just stored, so a null return always means the login
		// failed.
		return this.accessToken;
		
	}
	
	/**
	 * Same request as userLogin, but a failed login propagates as LoginException instead of being
	 * swallowed. The token is persisted through setAccessToken, which uses whatever context was
	 * stored by an earlier userLogin, and is held in memory only when there was none.
	 */
	@Override
	public synchronized String usersLogin(String userName, String password) {

		String endPoint = apiHost() + "/oauth/token";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("grant_type", "password");
		params.put("username", userName);
		params.put("password", password);
		params.put("code", "token");
		// There is no try block here, so network or parsing exceptions from requestUtil or
		// requestAdapter propagate to the caller as well.
		String strResponse = requestUtil.executeMethod(MethodType.POST, endPoint, params);
		OAuthResponse oauthResponse = requestAdapter.adapt(OAuthResponse.class, strResponse);

		// The same failure test as in userLogin, but the LoginException reaches the caller.
		if (oauthResponse == null || oauthResponse.access_token == null) {
			throw new LoginException(oauthResponse == null ? null : oauthResponse.error_description);
		}

		// Persist the access token
		this.accessToken = oauthResponse.access_token;
		// This persists through the context stored by an earlier userLogin, if there is one;
		// otherwise the token is held in memory only.
		setAccessToken(accessToken);
		return this.accessToken;
	}
	
	public RestResponse<Boolean> userOauthLink(Map<String, Object> oauthParams) {
	
		// The caller's map supplies all link details, and a boolean under "result" reports the
		// outcome.
		Request<Boolean> request = Request.createRequest(MethodType.POST, "/users/" + "oauthLink")
				.addParams(oauthParams)
				.expects("result", Boolean.class);
		return executeRequest(request);
	}
	
	public RestResponse<Boolean> userOauthUnlink(String provider) {
	
		// The provider name is the only parameter besides the token that executeRequest adds.
		Request<Boolean> request = Request.createRequest(MethodType.POST, "/users/oauthUnlink")
				.addParams("provider", provider)
				.expects("result", Boolean.class);
		return executeRequest(request);
	}
	
	public RestResponse<ArrayList<String>> listOAuth(){
		
		// The linked providers come back as a plain list of strings, not wrapped in RestResults.
		Request<ArrayList<String>> request = Request.createRequest(MethodType.GET, "/users/listOAuth")
				.expects("results", new TypeReference<ArrayList<String>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<Map<String, Object>> userPreferences(){
		
		// The notification settings are returned as an untyped map, so callers must know the key
		// names and value types.
		Request<Map<String, Object>> request = Request.createRequest(MethodType.GET, "/users/notificationSettings")
				.expects("results", new TypeReference<Map<String, Object>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestUser> userUpdate(Map<String, Object> userUpdateParams) {
		
		// The path is "/users/update"; the string concatenation only splits it.
		Request<RestUser> request = Request.createRequest(MethodType.POST, "/users" + "/update")
				.addParams(userUpdateParams)
				.expects("user", RestUser.class);
		return executeRequest(request);
	}
	

	public RestResponse<RestUser> userUpdateSecure(Map<String, Object> secureParams) {
		
		// This has the same shape as userUpdate but targets "/users/secure", and returns the
		// updated user.
		Request<RestUser> request = Request.createRequest(MethodType.POST, "/users" + "/secure")
				.addParams(secureParams)
				.expects("user", RestUser.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestUser> uploadPhoto(File f) {
		// The File object is passed as an ordinary parameter value, in the same parameter set that
		// later receives access_token.
		Request<RestUser> request = Request.createRequest(MethodType.POST, "/users/updatePhoto")
				.addParams("file", f)
				.expects("user", RestUser.class);
		
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestPayable>> userPayments(){
		// The payables list is read from the "payables" key.
		Request<RestResults<RestPayable>> request = Request.createRequest(MethodType.GET, "/users/payments")
				.expects("payables", new TypeReference<RestResults<RestPayable>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestFriendship>> userFriends(String userId, Map<String, Object> userFriendParams) {
		// The path keeps a trailing slash, so for user 7 the URL becomes apiHost() +
		// "/api/v2/users/friends/7/?client_id=" followed by the client id.
		Request<RestResults<RestFriendship>> request = Request.createRequest(MethodType.GET, "/users/friends/" + userId + "/")
				.addParams(userFriendParams)
				.expects("results", new TypeReference<RestResults<RestFriendship>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestFriendship>> userInvite(Map<String, Object> userInviteParams) {
		// Invitations are a POST, and the resulting friendships come back under "results".
		Request<RestResults<RestFriendship>> request = Request.createRequest(MethodType.POST, "/users/invite")
				.addParams(userInviteParams)
				.expects("results", new TypeReference<RestResults<RestFriendship>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<Boolean> userDeny(String userId){
		
		// Denying takes the other user's id in the path and answers with a boolean.
		Request<Boolean> request = Request.createRequest(MethodType.POST, "/users/friends/" + userId +"/deny")
				.expects("result", Boolean.class);
			return executeRequest(request);
	}
	
	public RestResponse<RestFriendship> userApprove(String userId){
		// Approving returns the resulting friendship under "friend", the same key
		// userRequestFriendship reads.
		Request<RestFriendship> request = Request.createRequest(MethodType.POST, "/users/friends/" + userId +"/approve")
				.expects("friend", new TypeReference<RestFriendship>(){});
			return executeRequest(request);
	}
	
	/**
	 * Make a friend request for the given friend and then retrieve friend 
	 * @param friendId id of the user to send the request to
	 * @return the resulting friendship
	 */
	
	public RestResponse<RestFriendship> userRequestFriendship(String friendId){
		// The friend id goes into the path, and the new friendship is read from "friend".
		Request<RestFriendship> request = Request.createRequest(MethodType.POST, "/users/friends/" + friendId +"/request")
				.expects("friend", new TypeReference<RestFriendship>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestUserTxSummary>> userFriendsLeaderboard(String userId, Map<String, Object> friendLeaderBoardParams){
		// A null map is replaced, so callers may pass null. Otherwise the caller's own map is
		// modified, and any "sort" it held is overwritten with DONATED_LAST_90.
		if(friendLeaderBoardParams == null) {
			friendLeaderBoardParams = new HashMap<String, Object>();
		}
		friendLeaderBoardParams.put("sort", "DONATED_LAST_90");
		Request<RestResults<RestUserTxSummary>> request = Request.createRequest(MethodType.GET, "/users/friends/" + userId +"/leaderboard")
				.addParams(friendLeaderBoardParams)
				.expects("results", new TypeReference<RestResults<RestUserTxSummary>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestSearch<RestUser>> userSearch(Map<String, Object> userSearchParams){
		// The search criteria come entirely from the caller's map, with matches returned as a
		// RestSearch of users.
		Request<RestSearch<RestUser>> request = Request.createRequest(MethodType.GET, "/users/search")
				.addParams(userSearchParams)
				.expects("results", new TypeReference<RestSearch<RestUser>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestUserDonation> donateLookup(Map<String, Object> donateLookupParams){
		// The lookup and the donation below share the path "/users/donate" and differ only by GET
		// versus POST.
		Request<RestUserDonation> request = Request.createRequest(MethodType.GET, "/users/donate")
				.addParams(donateLookupParams)
				.expects("donation", RestUserDonation.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestUserDonation> donate(Map<String, Object> donateParams){
		Request<RestUserDonation> request = Request.createRequest(MethodType.POST, "/users/donate")
				.addParams(donateParams)
				.expects("donation", RestUserDonation.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestUserDonation>> donateList(Map<String, Object> donateListParams){
		// The list of past donations uses a sub-path of the donate endpoint.
		Request<RestResults<RestUserDonation>> request = Request.createRequest(MethodType.GET, "/users/donate/donateList")
				.addParams(donateListParams)
				.expects("results", new TypeReference<RestResults<RestUserDonation>>(){});
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestCard>> cardsList(){
		// The card list is read from the "cards" key, not "results".
		Request<RestResults<RestCard>> request = Request.createRequest(MethodType.GET, "/cards")
				.expects("cards", new TypeReference<RestResults<RestCard>>(){});
		return executeRequest(request);
	}

	public RestResponse<RestCard> cardsAdd(String cardNumber, int expirationMonth, int expirationYear){
		// The three name and value pairs go in one addParams call; the month and year are boxed
		// ints.
		Request<RestCard> request = Request.createRequest(MethodType.POST, "/cards", true)
				.addParams("cardNumber", cardNumber, "expirationMonth", expirationMonth, "expirationYear", expirationYear)
				.expects("card", RestCard.class);
		return executeRequest(request);
	}
	
	public RestResponse<Boolean> cardDelete(Integer cardId){
		 new AssertionError(cardId != null);
		 Request<Boolean> request = Request.createRequest(MethodType.POST, "/cards/" + cardId + "/delete")
				.expects("result", Boolean.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestCard> cardPrimary(Integer cardId){
		new AssertionError(cardId != null);
		// The card id is placed in the path, so a null id yields "/cards/null/setPrimary".
		Request<RestCard> request = Request.createRequest(MethodType.POST, "/cards/" + cardId + "/setPrimary")
				.expects("card", RestCard.class);
		return executeRequest(request);
	}
	
	/* MetroApis
	 * 
	 * 
	 */
	
	public RestResponse<RestMetro> getMetro(Integer metroId){
		// A null metroId is concatenated as "null" into the path.
		Request<RestMetro> request = Request.createRequest(MethodType.GET, "/metros/" + metroId)
				.expects("metro", RestMetro.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestMetroSummary>> metroSummary(Integer metroId, Map<String, Object> metrosParams){
		// The three metro queries share one path prefix and take a caller map for filters.
		Request<RestResults<RestMetroSummary>> request = Request.createRequest(MethodType.GET, "/metros/" + metroId + "/summary")
				.addParams(metrosParams)
				.expects("results", new TypeReference<RestResults<RestMetroSummary>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestUserTxSummary>> metroTopUsers(Integer metroId, Map<String, Object> metrosParams){
		// Top users come back as user transaction summaries, the same type the friends leaderboard
		// uses.
		Request<RestResults<RestUserTxSummary>> request = Request.createRequest(MethodType.GET, "/metros/" + metroId + "/topUsers")
				.addParams(metrosParams)
				.expects("results", new TypeReference<RestResults<RestUserTxSummary>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestBusinessTxSummary>> metroTopBusinesses(Integer metroId, Map<String, Object> metrosParams){
		// Top businesses reuse the venue summary type RestBusinessTxSummary.
		Request<RestResults<RestBusinessTxSummary>> request = Request.createRequest(MethodType.GET, "/metros/" + metroId + "/topBusinesses")
				.addParams(metrosParams)
				.expects("results", new TypeReference<RestResults<RestBusinessTxSummary>>(){});
			return executeRequest(request);
	}
	
	/* Device Apis
	 * 
	 * 
	 */
	
	public RestResponse<RestDevice> addDevice(Map<String, Object> deviceParams){
		// The caller's map describes the device, and the registered device comes back under
		// "device".
		Request<RestDevice> request = Request.createRequest(MethodType.POST, "/devices/add", true)
				.addParams(deviceParams)
				.expects("device", RestDevice.class);
			return executeRequest(request);
	}
	
	/* utilities Apis
	 * 
	 * 
	 */
	
	public RestResponse<Map<String, String>> categories(){
		// The categories come back as a string-to-string map under "results".
		Request<Map<String, String>> request = Request.createRequest(MethodType.GET, "/utilities/categories")
				.expects("results", new TypeReference<Map<String, String>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<ArrayList<String>> locationSuggestions(String query){
		// The query text is the only parameter besides the token.
		Request<ArrayList<String>> request = Request.createRequest(MethodType.GET, "/utilities/locationSuggestions")
				.addParams("query", query)
				.expects("results", new TypeReference<ArrayList<String>>(){});
			return executeRequest(request);
	}
	
	public RestResponse<Map<String, String>> searchSuggestionsUrlMap(String query){
		// This works like locationSuggestions, but the result is a map of strings to strings.
		Request<Map<String, String>> request = Request.createRequest(MethodType.GET, "/utilities/searchSuggestionsMap")
				.addParams("query", query)
				.expects("results", new TypeReference<Map<String, String>>(){});
			return executeRequest(request);
	}
	
	@Override
	protected<T> RestResponse<T> executeRequest(Request<T> request, int numRetries)
	{
		// The token is added only when one is held, so calls made before login or after
		// getAccessToken(Context) found nothing go out without access_token. It is added to the
		// request's own parameters, alongside the caller's.
		if(accessToken != null)
		{
			request.addParams("access_token", this.accessToken);
		}
		// Worked example: "/venues/42" becomes apiHost() + "/api/v2/venues/42?client_id=abc", and
		// "/x?a=1" becomes apiHost() + "/api/v2/x?a=1&client_id=abc".
		String endPoint = apiHost() + "/api/v2" + request.getEndPoint();
		// The "?" check looks at the whole URL built so far, host included, so any query already
		// in the path is extended with "&".
		endPoint += endPoint.contains("?") ? "&" : "?";
		endPoint += "client_id=" + clientId;
		// The numRetries argument plays no part here; each call sends exactly one request.
		String strResponse = requestUtil.executeMethod(request.getMethod(), endPoint, request.getRequestParams());
		// The adapter fills the request's response using the key and type set by expects, and
		// getResponse then hands that object back.
		requestAdapter.adapt(request, strResponse);

		return request.getResponse();
	}
	
	public RestResponse<RestUpgradeAction> getUpgradeCheckResponse(RestDevice.DeviceType deviceType, String version) {
		
		// The two addParams calls add one pair each; deviceType is passed as the enum value
		// itself.
		Request<RestUpgradeAction> request = Request.createRequest(MethodType.GET, "/utilities/upgradeCheck")
		.addParams("deviceType", deviceType)
		.addParams("version", version)
		.expects("results", new TypeReference<RestUpgradeAction>() {});
		return executeRequest(request);

	}

	public RestResponse<RestFundraiserSummary> getFundraiserSummary(int fundraiserId)
	{
		// For id 15 the builder yields "/fundraisers/15/summary".
		StringBuilder endPoint = new StringBuilder("/fundraisers/");
		endPoint.append(fundraiserId);
		endPoint.append("/summary");
		
		Request<RestFundraiserSummary> request = Request.createRequest(MethodType.GET, endPoint.toString())
				.expects("fundraiserSummary", new TypeReference<RestFundraiserSummary>(){});
			return executeRequest(request);
	}
	
	public RestResponse<RestFundraiser> getFundraiser(int fundraiserId)
	{
		// For id 15 the path is "/fundraisers/15" with no suffix.
		StringBuilder endPoint = new StringBuilder("/fundraisers/");
		endPoint.append(fundraiserId);
		
		Request<RestFundraiser> request = Request.createRequest(MethodType.GET, endPoint.toString())
				.expects("fundraiser", new TypeReference<RestFundraiser>(){});
			return executeRequest(request);
	}
	
	public RestResponse<FundraiserCombinedInfo> getFullFundraiserInfo(int fundraiserId)
	{
		// Both requests always run, one after the other, even when the first has already failed.
		RestResponse<RestFundraiser> fresponse = getFundraiser(fundraiserId);
		RestResponse<RestFundraiserSummary> sresponse = getFundraiserSummary(fundraiserId);
		RestResponse<FundraiserCombinedInfo> response = new RestResponse<FundraiserCombinedInfo>();
		// A status outside 200 to 299 from the fundraiser call wins; otherwise the summary's meta
		// is used, so a summary failure still shows. For example, 404 then 200 reports 404, while
		// 200 then 500 reports 500.
		if( fresponse.meta.code < 200 || fresponse.meta.code > 299)
		{
			response.meta = fresponse.meta;
		} else {
			response.meta = sresponse.meta;
		}
		// Both payloads are combined whatever the chosen meta says.
		FundraiserCombinedInfo results = new FundraiserCombinedInfo(fresponse.response, sresponse.response);
		response.response = results;
		return response;
	}

	public RestResponse<RestResults<RestFundraiserUserTotal>> getUserFundraiserTotals(int fundraiserId, int numResults)
	{
		// Counts below one are raised to one: 0 or -5 becomes 1, and 20 stays 20.
		numResults = numResults < 1 ? 1 : numResults;
		Map<String, Object> params = new HashMap<String, Object>();
		// The offset is fixed at 0, so only the first page of totals is ever requested.
		params.put("offset", 0);
		params.put("numResults", numResults);

		StringBuilder endPoint = new StringBuilder("/fundraisers/");
		endPoint.append(fundraiserId);
		endPoint.append("/userFundraiserTotals");
		
		Request<RestResults<RestFundraiserUserTotal>> request = Request.createRequest(MethodType.GET, endPoint.toString())
				.addParams(params)
				.expects("results", new TypeReference<RestResults<RestFundraiserUserTotal>>(){});
			return executeRequest(request);
	}

	public RestResponse<RestResults<RestUserDonation>> getDonationList(int fundraiserId, int numResults)
	{
		// The same clamp applies: any count below 1 asks for a single donation.
		numResults = numResults < 1 ? 1 : numResults;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", 0);
		params.put("numResults", numResults);

		StringBuilder endPoint = new StringBuilder("/fundraisers/");
		endPoint.append(fundraiserId);
		// For id 15 the path is "/fundraisers/15/donations", read from offset 0.
		endPoint.append("/donations");
		
		Request<RestResults<RestUserDonation>> request = Request.createRequest(MethodType.GET, endPoint.toString())
				.addParams(params)
				.expects("results", new TypeReference<RestResults<RestUserDonation>>(){});
			return executeRequest(request);
	}

	
	public RestResponse<Boolean> leaveFundraiser(int fundraiserId)
	{
		StringBuilder endPoint = new StringBuilder("/fundraisers/");
		endPoint.append(fundraiserId);
		endPoint.append("/leave");
		
		// Leaving sends no parameters besides the token and answers with a boolean under "result".
		Request<Boolean> request = Request.createRequest(MethodType.POST, endPoint.toString())
				.expects("result", Boolean.class);
		return executeRequest(request);
	}
	
	public RestResponse<Boolean> joinFundraiser(int fundraiserId)
	{
		StringBuilder endPoint = new StringBuilder("/fundraisers/");
		endPoint.append(fundraiserId);
		endPoint.append("/join");
		
		// Joining mirrors leaveFundraiser on the "/join" path.
		Request<Boolean> request = Request.createRequest(MethodType.POST, endPoint.toString())
				.expects("result", Boolean.class);
		return executeRequest(request);
	}
	
	public RestResponse<RestResults<RestFundraiser>> doFundraiserSearch(String term, Integer offset, Integer resultCount)
	{
		// resultCount is unboxed here, so a null value throws NullPointerException before any
		// request is sent. offset is not checked and is put into the map as given, null included.
		resultCount = resultCount < 1 ? 1 : resultCount;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("query", term);
		params.put("offset", offset);
		params.put("numResults", resultCount);

		StringBuilder endPoint = new StringBuilder("/fundraisers/search");
		
		// This search is a POST, unlike the user search, which is a GET; the matches come back
		// under "results".
		Request<RestResults<RestFundraiser>> request = Request.createRequest(MethodType.POST, endPoint.toString())
				.addParams(params)
				.expects("results", new TypeReference<RestResults<RestFundraiser>>(){});
			return executeRequest(request);
	}

}
