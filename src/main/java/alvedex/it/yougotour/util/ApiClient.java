/*
 * Wraps the city guide web service for the app. Each public method turns its arguments into
 * name/value form parameters and sends them through the shared JsonParser, or through its own
 * Apache HttpClient in registerDevice and uploadImage. It then maps the reply onto model objects.
 * Every JSON reply is read the same way: the array under "message" is walked row by row and known
 * keys are copied into setters, so methods that return one object keep the values of the last row.
 * Service and parse failures are not thrown to the caller but become null, an empty or partly
 * filled result, false, 0, -1 or an empty string, depending on the method. The methods share no
 * state beyond the client field, need no call order, and each one waits for its reply before
 * returning.
 */
package alvedex.it.yougotour.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import alvedex.it.yougotour.model.EventBeacon;
import alvedex.it.yougotour.model.Category;
import alvedex.it.yougotour.model.ChatMessage;
import alvedex.it.yougotour.model.Comment;
import alvedex.it.yougotour.model.Event;
import alvedex.it.yougotour.model.ForumPost;
import alvedex.it.yougotour.model.HomeData;
import alvedex.it.yougotour.model.Merchant;
import alvedex.it.yougotour.model.MerchantDetail;
import alvedex.it.yougotour.model.NotificationType;
import alvedex.it.yougotour.model.OpeningHours;
import alvedex.it.yougotour.model.User;
import alvedex.it.yougotour.model.UserProfile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no user session: ids, coordinates, paging values and filters come in as strings on every
 * call and are placed into the request as given, so callers own their formatting.
 */
public class ApiClient {

	/**
	 * The one JsonParser that every JSON call goes through; each ApiClient instance reuses it for
	 * all its requests.
	 */
	JsonParser client = new JsonParser();

	/**
	 * Looks up a beacon by the uuid sent as "code". The result is always a new EventBeacon, even
	 * when the reply is missing, has no rows or fails to parse, so callers must test its fields
	 * rather than the reference.
	 */
	public EventBeacon getEventBeacon(String uuid) {
		EventBeacon beacon = new EventBeacon();

		// The constructor argument is only an initial capacity; the list grows past it, here and
		// in every other method of this class.
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("code", uuid));
		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_evento_beacon", params);

		// A null reply skips parsing entirely, and the empty beacon created above is returned.
		if (json != null) {
			try {
				// getJSONArray throws when "message" is absent or is not an array; the catch below
				// then leaves the beacon unfilled.
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					// Later rows overwrite earlier ones, so with several rows the last row's id
					// and id_locale are what the caller sees.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// getString throws for a missing key and otherwise never returns null,
						// since a JSON null comes back as the text "null". So has() is the real
						// guard, and the null test always passes.
						if (row.has("id") && row.getString("id") != null) {
							beacon.setId(row.getString("id"));
						}
						if (row.has("id_locale")
								&& row.getString("id_locale") != null) {
							beacon.setLocaleId(row.getString("id_locale"));
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return beacon;

	}

	/**
	 * Sends the registration id with the user id as a form POST on a client created just for this
	 * call. The reply is neither read nor checked, so the caller learns nothing about the outcome.
	 */
	public void registerDevice(String regId, String userId) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://ws.cityguide.example/app/cldapi/ws/setdevice");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", regId));
		params.add(new BasicNameValuePair("id_utente", userId));
		try {
			// Execute HTTP Post Request

			httppost.setEntity(new UrlEncodedFormEntity(params));

			// Building the form entity can throw UnsupportedEncodingException and execute can
			// throw the other two; each is only printed.
			httpclient.execute(httppost);


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after a successful request and after any of the caught exceptions, releasing the
		// connections this one-off client opened.
		httpclient.getConnectionManager().shutdown();

	}

	// -----------------------Login---------------------------------------------------
	public User login(String username, String password, Context con) {

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// Username and password go as form fields; the list grows past its initial capacity of 1.
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/login",
				params);

		// When a reply arrives, a User is returned even if no row matched. An all-empty User
		// therefore means the service answered without a match, while null, set in the else
		// branch, means no reply at all.
		User user = new User();
		if (json != null) {
			try {
				// A reply without a "message" array throws here and returns the still-empty User
				// rather than null.
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					// Fields from later rows overwrite earlier ones, so the last row decides the
					// result.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// Only keys present in the row are copied; a key holding JSON null is
						// stored as the text "null".
						if (row.has("id_utente")) {
							user.setId(row.getString("id_utente"));

						}
						if (row.has("username_utente")) {
							user.setUsername(row.getString("username_utente"));
						}

						if (row.has("email_utente")) {
							user.setEmail(row.getString("email_utente"));
						}

						if (row.has("gruppo_utente")) {
							user.setGroup(row.getString("gruppo_utente"));
						}

						if (row.has("fb_id")) {
							user.setFacebookId(row.getString("fb_id"));
						}

						if (row.has("id_locale")) {
							user.setLocaleId(row.getString("id_locale"));

						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		} else
			user = null;

		return user;
	}

	/**
	 * Same result rules as login: null only when no reply arrives, otherwise a User filled from
	 * the last row, empty when there is none. The Facebook id, the mail and the display name are
	 * sent as fb_id, email and nome.
	 */
	public User loginWithFacebook(String fbid, String userName, String userMail,
			Context con) {

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		params.add(new BasicNameValuePair("fb_id", fbid));
		params.add(new BasicNameValuePair("email", userMail));
		params.add(new BasicNameValuePair("nome", userName));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/loginFB", params);

		User user = new User();
		if (json != null) {
			try {
				// A missing "message" array lands in the catch and returns the empty User.
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						if (row.has("id_utente")) {
							user.setId(row.getString("id_utente"));
						}
						if (row.has("username_utente")) {
							user.setUsername(row.getString("username_utente"));
						}

						if (row.has("email_utente")) {
							user.setEmail(row.getString("email_utente"));
						}

						if (row.has("gruppo_utente")) {
							user.setGroup(row.getString("gruppo_utente"));
						}

						if (row.has("fb_id")) {
							user.setFacebookId(row.getString("fb_id"));
						}

						if (row.has("id_locale")) {
							user.setLocaleId(row.getString("id_locale"));
						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		} else
			user = null;

		return user;
	}

	// ----------------------Search Merchants------------------------------------------
	/**
	 * 
	 * @param idDist
	 *            : Parameter to filter Merchants by distance
	 * @param idPrice
	 *            : Parameter to filter Merchants by price
	 * @param idCat
	 *            : Parameter to filter Merchants by category
	 * @param name
	 *            : Parameter to filter Merchants by name
	 * @return Merchant list
	 */
	public ArrayList<Merchant> searchLocali(String latitude, String longitude,
			String idDist, String idPrice, String idCat, String start,
			String limit, String name, String userId) {
		// Sends the default locale's text form, for example "it_IT" or "en_US"; "it_IT" is used
		// only if toString yields null.
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";
		// The exact text "Cerca Locale" is sent as an empty name, so it never acts as a name
		// filter. name must not be null, since equals is called on it.
		if (name.equals("Cerca Locale"))
			name = "";

		// The list stays empty when the reply has no rows and is replaced by null when no reply
		// arrives.
		ArrayList<Merchant> list = new ArrayList<Merchant>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(9);

		// Location Info
		params.add(new BasicNameValuePair("lat", latitude));
		// lat and lng are passed as the caller formatted them; no parsing or validation happens
		// here.
		params.add(new BasicNameValuePair("lng", longitude));
		// Search Filters
		params.add(new BasicNameValuePair("distanza", idDist));
		// Distance, price and category filters are ids passed through unchanged.
		params.add(new BasicNameValuePair("prezzo", idPrice));
		params.add(new BasicNameValuePair("categoria", idCat));

		// Pagination
		params.add(new BasicNameValuePair("start", start));
		// start and limit page the result; the service decides how they are applied.
		params.add(new BasicNameValuePair("limit", limit));

		// Language
		params.add(new BasicNameValuePair("lang", language));

		// Filter by Name
		params.add(new BasicNameValuePair("nome", name));

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_locali", params);

		// A reply that fails to parse still returns the list built so far, never null.
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						Merchant localeInfo = new Merchant();
						// Only rows carrying "id" become merchants. Such a row must also carry
						// nome, indirizzo, logo, punteggio, tot_recensioni, tot_galleria, distanza
						// and abilita_chat, or a getter throws and the catch returns only the
						// merchants added before that row.
						if (row.has("id")) {
							localeInfo.setId(row.getInt("id"));
							localeInfo.setName(row.getString("nome"));
							localeInfo.setAddress(row.getString("indirizzo"));
							localeInfo.setLogo(row.getString("logo"));
							// BigDecimal.valueOf and toPlainString avoid exponent notation. A
							// score of 4.5 gives "4.5", an integer score 4 gives "4.0", and a
							// value read as 1.0E7 gives "10000000" instead of "1.0E7".
							localeInfo.setScore(BigDecimal.valueOf(
									row.getDouble("punteggio"))
									.toPlainString());
							localeInfo
									.setTotalReviews(row.getString("tot_recensioni"));
							localeInfo.setTotalGallery(row.getString("tot_galleria"));
							localeInfo.setDistance(row.getString("distanza"));
							// Only the exact value "S" enables chat; any other text, including "s"
							// or "null", disables it.
							if (row.getString("abilita_chat")
									.equals("S")) {
								localeInfo.setChatEnabled(true);
							} else
								localeInfo.setChatEnabled(false);

							list.add(localeInfo);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			list = null;

		// Callers can tell a call that got no reply (null) from an empty result page (an empty
		// list).
		return list;
	}

	// ----------------------Get Merchant details-------------------------
	/**
	 * 
	 * @param idLocale
	 *            : Merchant id on db
	 * @return MerchantDetail
	 */
	public MerchantDetail getLocale(String idLocale, String userId) {
		// Same locale rule as searchLocali: the default locale text, with "it_IT" only as a
		// fallback for null.
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";
		// Stays an unfilled MerchantDetail when the rows lack a "pubblicato" of "S" or "N", and is
		// replaced by null only when no reply arrives.
		MerchantDetail merchant = new MerchantDetail();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);

		// Merchant Id
		params.add(new BasicNameValuePair("id_locale", idLocale));
		// Language
		params.add(new BasicNameValuePair("lang", language));

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_locale", params);

		if (json != null) {
			try {
				// A missing "message" array throws here and returns the unfilled merchant.
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						// The "pubblicato" value picks how much is read. "S" fills the full
						// detail, "N" fills a reduced set, and any other value leaves this row
						// unread.
						if (row.has("pubblicato")
								&& row.getString("pubblicato").equals(
										"S")) {
							// getInt also accepts a numeric string, so an id sent as "42" yields
							// 42; non-numeric text throws and stops parsing.
							merchant.setId(row.getInt("id"));

							// These null tests always pass, because getString never returns null.
							// A missing key throws instead, so every one of these keys must be
							// present in a published row.
							if (row.getString("nome") != null)
								merchant.setName(row.getString("nome"));
							if (row.getString("indirizzo") != null)
								merchant.setAddress(row.getString("indirizzo"));
							if (row.getString("email") != null)
								merchant.setEmail(row.getString("email"));
							if (row.getString("sito_internet") != null)
								merchant.setWebsite(row.getString("sito_internet"));
							if (row.getString("telefono") != null)
								merchant.setPhone(row.getString("telefono"));
							if (row.getString("facebook") != null)
								merchant.setFacebook(row.getString("facebook"));

							if (row.getString("short_desc") != null)
								merchant.setShortDescription(row.getString("short_desc"));

							if (row.getString("desc") != null)
								merchant.setDescription(row.getString("desc"));

							if (row.getString("logo") != null)
								merchant.setLogo(row.getString("logo"));
							// A score of 0 or below is not stored, which leaves MerchantDetail's
							// own default in place; a positive score is formatted as in
							// searchLocali.
							if (row.getDouble("punteggio") > 0)
								merchant.setScore(BigDecimal.valueOf(
										row.getDouble("punteggio"))
										.toPlainString());

							if (row.getString("sfondo") != null)
								merchant.setBackground(row.getString("sfondo"));
							// A JSON null arrives as the text "null" and is turned into "0". For
							// example, tot_recensioni: null gives "0", while tot_recensioni: 12
							// gives "12".
							if (row.getString("tot_recensioni") != null
									&& !row.getString("tot_recensioni")
											.equals("null"))
								merchant.setTotalReviews(row.getString("tot_recensioni"));
							else
								merchant.setTotalReviews("0");
							if (row.getString("tot_eventi") != null
									&& !row.getString("tot_eventi").equals(
											"null"))
								merchant.setTotalEvents(row.getString("tot_eventi"));
							else
								merchant.setTotalEvents("0");
							if (row.getString("tot_galleria") != null
									&& !row.getString("tot_galleria").equals(
											"null"))
								merchant.setTotalGallery(row.getString("tot_galleria"));
							else
								merchant.setTotalGallery("0");
							// Without braces, the else pairs with the inner if: "S" marks a
							// favorite and any other text does not.
							if (row.getString("preferito") != null)
								if (row.getString("preferito").equals("S"))
									merchant.setFavorite(true);
								else
									merchant.setFavorite(false);
							// Set only in this branch and in the "N" branch, so a row with another
							// "pubblicato" value leaves the published flag at its default.
							merchant.setPublished(true);
							// abilita_chat is read without has(), so a published row lacking it
							// throws and ends parsing.
							if (row.getString("abilita_chat").equals("S")) {
								merchant.setChatEnabled(true);
							} else
								merchant.setChatEnabled(false);

						} else if (row.has("pubblicato")
								&& row.getString("pubblicato").equals("N")) {
							// An unpublished merchant carries only id, name, address, background,
							// reports and an optional logo. nome, indirizzo, sfondo and
							// segnalazioni must be present, or the row throws.
							merchant.setId(row.getInt("id"));
							merchant.setName(row
									.getString("nome"));
							merchant.setAddress(row
									.getString("indirizzo"));
							merchant.setBackground(row.getString("sfondo"));
							merchant.setReports(row.getString("segnalazioni"));
							if(row.has("logo"))
								merchant.setLogo(row.getString("logo"));
							merchant.setPublished(false);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			merchant = null;

		// With several rows, each published or unpublished row overwrites the same object, so the
		// last matching row decides the result.
		return merchant;
	}

	// ----------------Get Distances-----------------------------------
	public ArrayList<Category> getDistances() {
		// Distances, categories and prices all send only the locale and share the null-on-no-reply
		// rule.
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";

		ArrayList<Category> list = new ArrayList<Category>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// Language
		params.add(new BasicNameValuePair("lang", language));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_distanze", params);

		// No reply gives null; a reply without rows gives an empty list.
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						// Distances, categories and prices all reuse Category, each filling only
						// its own id/description pair. A Category from this list therefore has
						// only the distance fields set.
						Category distance = new Category();
						// Rows without "descrizione" are skipped; rows with it must also carry
						// "id", or getInt throws and the rows after it are lost.
						if (row.has("descrizione")) {

							distance.setDistanceId(row.getInt("id"));
							distance.setDistanceDescription(row.getString("descrizione"));
							list.add(distance);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			list = null;

		return list;
	}

	// ----------------Get Categories-----------------------------------
	public ArrayList<Category> getCategories() {
		// Same request and parsing as getDistances, but the result fills the category id and
		// description.
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";

		ArrayList<Category> list = new ArrayList<Category>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// Language
		params.add(new BasicNameValuePair("lang", language));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_categorie", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						Category category = new Category();
						// Only rows with "descrizione" become categories, and each needs an "id".
						if (row.has("descrizione")) {
							category.setCategoryId(row.getInt("id"));
							category.setCategoryDescription(row.getString("descrizione"));
							list.add(category);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			list = null;

		return list;
	}

	// ----------------Get Prices-----------------------------------
	public ArrayList<Category> getPrices() {
		// Same request and parsing as getDistances, but the result fills the price id and
		// description.
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";

		ArrayList<Category> list = new ArrayList<Category>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// Language
		params.add(new BasicNameValuePair("lang", language));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_prezzi", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						Category price = new Category();
						// Only rows with "descrizione" become price entries, and each needs an
						// "id".
						if (row.has("descrizione")) {
							price.setPriceId(row.getInt("id"));
							price.setPriceDescription(row.getString("descrizione"));
							list.add(price);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			list = null;

		return list;
	}

	// ----------------Get Galleria-----------------------------------
	public ArrayList<StringListBox> getGallery(String idLocale, String userId) {
		// Unlike the merchant lists, a missing reply gives an empty list rather than null.
		ArrayList<StringListBox> list = new ArrayList<StringListBox>();
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		
		params.add(new BasicNameValuePair("id_locale", idLocale));
		params.add(new BasicNameValuePair("id_utente", userId));
		
		// getting JSON string from URL
				JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_galleria", params);
				
				if (json != null) {
					try {
						JSONArray jArray = json.getJSONArray("message");

						if (jArray.length() > 0) {
							for (int i = 0; i < jArray.length(); i++) {
								// A new box is created per row, but only rows with "nome" are
								// added, and each added box holds just that one title.
								StringListBox stringList = new StringListBox();

								JSONObject row = jArray.getJSONObject(i);
								if (row.has("nome") && row.getString("nome")!= null) {
									stringList.setTitle(row.getString("nome"));
								list.add(stringList);
								}
								

							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 


		
		return list;
	}
	
	// ----------------Get Media Comments-----------------------------------
	public ArrayList<StringListBox> getMediaComments(
			String userId, String commentId) {
		// A missing or unparsable reply gives an empty list, not null.
		ArrayList<StringListBox> list = new ArrayList<StringListBox>();
		
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		
		params.add(new BasicNameValuePair("id_utente", userId));
		params.add(new BasicNameValuePair("id_commento", commentId));
		
		// getting JSON string from URL
				JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_commenti_media", params);
				
				if (json != null) {
					try {
						JSONArray jArray = json.getJSONArray("message");

						if (jArray.length() > 0) {
							for (int i = 0; i < jArray.length(); i++) {
								// One box is added per reply row, even when the row has no
								// "images"; in that case its items are never set.
								StringListBox imgList = new StringListBox();
								
								JSONObject row = jArray.getJSONObject(i);
								if (row.has("images")) {

									ArrayList<String> listArray = new ArrayList<String>();
									// Every element of "images" must be an object with "nome"; an
									// element without it throws and drops this row and every later
									// row.
									for (int j = 0; j < row.getJSONArray("images").length(); j++) {
										listArray
										.add(row.getJSONArray("images").getJSONObject(j)
												.getString("nome"));
									}
									imgList.setItems(listArray);
									
								}
								list.add(imgList);

							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 


		
		return list;
	}

	// --------------------Get all Merchant's comments---------------------------
	/**
	 * 
	 * @param idLocale
	 *            : Merchant id on db
	 * @return array list
	 */

	public ArrayList<Comment> getLocaleComments(String idLocale) {
		// A missing reply gives an empty list, not null; every parsed row becomes a Comment, even
		// one missing all known keys.
		ArrayList<Comment> list = new ArrayList<Comment>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// Merchant Id
		params.add(new BasicNameValuePair("id_locale", idLocale));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_commenti_locale", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						Comment comment = new Comment();

						JSONObject row = jArray.getJSONObject(i);
						if (row.has("id") && row.getString("id") != null) {
							comment.setId(row.getString("id"));
						}
						// isNull covers a JSON null, where getInt would throw. An absent and a
						// null parent id both become 0.
						if (row.has("id_padre") && !row.isNull("id_padre"))
							comment.setParentId(row.getInt("id_padre"));
						else
							comment.setParentId(0);

						if (row.has("risposta")) {

							// Each reply overwrites the previous one, so only the last element of
							// "risposta" stays on the comment. Every element must carry testo,
							// data and nome_utente.
							for (int j = 0; j < row.getJSONArray("risposta")
									.length(); j++) {
								JSONObject reply = row.getJSONArray("risposta")
										.getJSONObject(j);
								comment.setReplyText(reply.getString("testo"));
								comment.setReplyDate(reply.getString("data"));
								comment.setReplyUserName(reply
										.getString("nome_utente"));
							}
						}
						if (row.has("testo") && row.getString("testo") != null) {
							comment.setText(row.getString("testo"));
						}
						if (row.has("data") && row.getString("data") != null) {
							comment.setDate(row.getString("data"));
						}
						if (row.has("img_utente")
								&& row.getString("img_utente") != null) {
							comment.setUserImage(row.getString("img_utente"));
						}
						if (row.has("nome_utente")
								&& row.getString("nome_utente") != null) {
							comment.setUserName(row.getString("nome_utente"));
						}

						// Image names are collected in array order; an element without "nome"
						// throws and stops parsing.
						if (row.has("images")) {

							ArrayList<String> listArray = new ArrayList<String>();
							for (int j = 0; j < row.getJSONArray("images")
									.length(); j++) {
								listArray
										.add(row.getJSONArray("images")
												.getJSONObject(j)
												.getString("nome"));
							}
							comment.setImages(listArray);
						}

						// Same formatting as searchLocali: a score of 3 becomes "3.0".
						if (row.has("punteggio")) {
							comment.setScore(BigDecimal.valueOf(
									row.getDouble("punteggio"))
									.toPlainString());
						}
						// Added even when none of the optional keys were present, so comment
						// fields may stay at their defaults.
						list.add(comment);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// --------------------Insert Comment----------------------------------------
	/**
	 * 
	 * @param idLocale
	 *            : Merchant Id on db
	 * @param idUser
	 *            : User Id on db
	 * @param grade
	 *            : Grade given by the user for his meal
	 * @param textComment
	 *            : Comment's text
	 * @return int (Comment's Id)
	 */
	public int postComment(String idLocale, String idUser, int grade,
			String textComment) {
		// Stays 0 unless the reply carries an id, so 0 stands for any failure.
		int commentId = 0;
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);

		// User Id
		params.add(new BasicNameValuePair("id_utente", idUser));
		// Merchant id
		params.add(new BasicNameValuePair("id_locale", idLocale));
		// Grade given by the user
		params.add(new BasicNameValuePair("punteggio", Integer.toString(grade)));

		// Comment text
		params.add(new BasicNameValuePair("commento", textComment));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_commento", params);

		// The grade is sent as decimal text, for example 4 becomes "4".
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// getInt turns a numeric string such as "57" into 57. Non-numeric text
						// throws, and the catch returns whatever id was stored before.
						if (row.has("id_commento")
								&& row.getString("id_commento") != null) {
							commentId = row.getInt("id_commento");
						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

			// With several rows the last id_commento wins; with none, the result is 0.
			return commentId;
		}
		// Reached only when no reply arrived.
		return 0;
	}

	// -----------------Get User's Comments----------------------------------------
	/**
	 * @param idUser
	 *            : User Id on db
	 * @return Array List
	 */

	public ArrayList<Comment> getUserComments(String idUser) {
		// Same parsing as getLocaleComments, but the comments are selected by the user id instead
		// of a merchant id.
		ArrayList<Comment> list = new ArrayList<Comment>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", idUser));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_commenti_utente", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						Comment comment = new Comment();

						JSONObject row = jArray.getJSONObject(i);
						if (row.has("id") && row.getString("id") != null) {
							comment.setId(row.getString("id"));
						}
						// An absent or JSON-null parent id becomes 0, as in getLocaleComments.
						if (row.has("id_padre") && !row.isNull("id_padre"))
							comment.setParentId(row.getInt("id_padre"));
						else
							comment.setParentId(0);

						// Only the last element of "risposta" survives on the comment.
						if (row.has("risposta")) {

							for (int j = 0; j < row.getJSONArray("risposta")
									.length(); j++) {
								JSONObject reply = row.getJSONArray("risposta")
										.getJSONObject(j);
								comment.setReplyText(reply.getString("testo"));
								comment.setReplyDate(reply.getString("data"));
								comment.setReplyUserName(reply
										.getString("nome_utente"));
							}
						}
						if (row.has("testo") && row.getString("testo") != null) {
							comment.setText(row.getString("testo"));
						}
						if (row.has("data") && row.getString("data") != null) {
							comment.setDate(row.getString("data"));
						}
						if (row.has("img_utente")
								&& row.getString("img_utente") != null) {
							comment.setUserImage(row.getString("img_utente"));
						}
						if (row.has("nome_utente")
								&& row.getString("nome_utente") != null) {
							comment.setUserName(row.getString("nome_utente"));
						}
						// Image names are taken from each element's "nome"; a missing one throws.
						if (row.has("images")) {

							ArrayList<String> listArray = new ArrayList<String>();
							for (int j = 0; j < row.getJSONArray("images")
									.length(); j++) {
								listArray
										.add(row.getJSONArray("images")
												.getJSONObject(j)
												.getString("nome"));
							}
							comment.setImages(listArray);
						}

						if (row.has("punteggio")) {
							comment.setScore(BigDecimal.valueOf(
									row.getDouble("punteggio"))
									.toPlainString());
						}
						// Every row is added, even one without any known key.
						list.add(comment);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ----------------get All Events-----------------------------------------------------------
	/**
	 * @param userId
	 *            : User Id on db
	 * @param lat
	 * @param lng
	 * @return Event list
	 */

	public ArrayList<Event> getAllEvents(String userId, String lat, String lng) {

		// An empty list, never null, when no reply arrives or parsing fails at once.
		ArrayList<Event> list = new ArrayList<Event>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		// The coordinates are sent only when lat is non-null; lng is sent alongside lat without
		// its own check.
		if (lat != null) {
			params.add(new BasicNameValuePair("lat", lat));
			params.add(new BasicNameValuePair("lng", lng));
		}

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_eventi_all", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						Event event = new Event();

						JSONObject row = jArray.getJSONObject(i);


						// Optional keys are copied only when present; a JSON null is stored as the
						// text "null".
						if (row.has("id") && row.getString("id") != null) {
							event.setId(row.getString("id"));
						}

						if (row.has("id_locale")
								&& row.getString("id_locale") != null) {
							event.setLocaleId(row.getString("id_locale"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							event.setText(row.getString("testo"));
						}
						if (row.has("titolo")
								&& row.getString("titolo") != null) {
							event.setTitle(row.getString("titolo"));
						}
						if (row.has("tipologia")
								&& row.getString("tipologia") != null) {
							event.setType(row.getString("tipologia"));
						}
						if (row.has("immagine")
								&& row.getString("immagine") != null) {
							event.setImage(row.getString("immagine"));

						}
						if (row.has("data_inizio")
								&& row.getString("data_inizio") != null) {
							event.setStartDate(row.getString("data_inizio"));

						}
						if (row.has("data_fine")
								&& row.getString("data_fine") != null) {
							event.setEndDate(row.getString("data_fine"));
						}
						if (row.has("distanza")
								&& row.getString("distanza") != null) {
							event.setDistance(row.getString("distanza"));
						}
						// abilita_chat is read without has(), so a row lacking it throws and ends
						// parsing, keeping only the events added before it.
						if (row.getString("abilita_chat").equals("S")) {
							event.setChatEnabled(true);
						} else
							event.setChatEnabled(false);

						// Reached only if abilita_chat was readable, so every returned event has
						// its chat flag decided.
						list.add(event);

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ----------------get Events by Locale-----------------------------------------------------------
	/**
	 * @param idLocale
	 *            : Merchant id on db
	 * @param userId
	 *            : User Id on db
	 * @param lat
	 * @param lng
	 * @return Event list
	 */
	public ArrayList<Event> getEvents(String idLocale, String userId,
			String lat, String lng) {

		// Same parsing as getAllEvents, limited to one merchant's events by id_locale.
		ArrayList<Event> list = new ArrayList<Event>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// Merchant Id
		params.add(new BasicNameValuePair("id_locale", idLocale));

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// Coordinates
		if (lat != null) {
			// Coordinates are sent only when lat is non-null, as in getAllEvents.
			params.add(new BasicNameValuePair("lat", lat));
			params.add(new BasicNameValuePair("lng", lng));
		}

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_eventi", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						Event event = new Event();

						JSONObject row = jArray.getJSONObject(i);


						// Field copying matches getAllEvents; only present keys are set.
						if (row.has("id") && row.getString("id") != null) {
							event.setId(row.getString("id"));
						}

						if (row.has("id_locale")
								&& row.getString("id_locale") != null) {
							event.setLocaleId(row.getString("id_locale"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							event.setText(row.getString("testo"));
						}
						if (row.has("titolo")
								&& row.getString("titolo") != null) {
							event.setTitle(row.getString("titolo"));
						}
						if (row.has("tipologia")
								&& row.getString("tipologia") != null) {
							event.setType(row.getString("tipologia"));
						}
						if (row.has("immagine")
								&& row.getString("immagine") != null) {
							event.setImage(row.getString("immagine"));

						}
						if (row.has("data_inizio")
								&& row.getString("data_inizio") != null) {
							event.setStartDate(row.getString("data_inizio"));

						}
						if (row.has("data_fine")
								&& row.getString("data_fine") != null) {
							event.setEndDate(row.getString("data_fine"));
						}
						if (row.has("distanza")
								&& row.getString("distanza") != null) {
							event.setDistance(row.getString("distanza"));
						}
						// A row without abilita_chat throws here and stops the loop.
						if (row.getString("abilita_chat").equals("S")) {
							event.setChatEnabled(true);
						} else
							event.setChatEnabled(false);

						list.add(event);

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ----------------get Events by Id-----------------------------------------------------------
	/**
	 * @param idEvent
	 *            : Event Id on db
	 * @param userId
	 *            : User id on db
	 * @param lat
	 * @param lng
	 * @return Event
	 */
	public Event getEvent(String idEvent, String userId, String lat, String lng) {
		// Never null: a missing reply or empty rows return this unfilled Event, and callers must
		// check its fields.
		Event event = new Event();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// Event id
		params.add(new BasicNameValuePair("id_evento", idEvent));

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// Coordinates
		if (lat != null) {
			// Coordinates are sent only when lat is non-null.
			params.add(new BasicNameValuePair("lat", lat));
			params.add(new BasicNameValuePair("lng", lng));
		}
		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_evento", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					// All rows write into the same Event, so the last row wins.
					for (int i = 0; i < jArray.length(); i++) {

						JSONObject row = jArray.getJSONObject(i);


						if (row.has("id") && row.getString("id") != null) {
							event.setId(row.getString("id"));
						}

						if (row.has("id_locale")
								&& row.getString("id_locale") != null) {
							event.setLocaleId(row.getString("id_locale"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							event.setText(row.getString("testo"));
						}
						if (row.has("titolo")
								&& row.getString("titolo") != null) {
							event.setTitle(row.getString("titolo"));
						}
						if (row.has("tipologia")
								&& row.getString("tipologia") != null) {
							event.setType(row.getString("tipologia"));
						}
						if (row.has("immagine")
								&& row.getString("immagine") != null) {
							event.setImage(row.getString("immagine"));

						}
						if (row.has("data_inizio")
								&& row.getString("data_inizio") != null) {
							event.setStartDate(row.getString("data_inizio"));

						}
						if (row.has("data_fine")
								&& row.getString("data_fine") != null) {
							event.setEndDate(row.getString("data_fine"));
						}
						if (row.has("distanza")
								&& row.getString("distanza") != null) {
							event.setDistance(row.getString("distanza"));
						}
						// A row without abilita_chat throws; fields set before the throw remain on
						// the returned event.
						if (row.getString("abilita_chat").equals("S")) {
							event.setChatEnabled(true);
						} else
							event.setChatEnabled(false);

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return event;
	}

	// --------------Get Voted Merchants---------------------------
	/**
	 * @param userId
	 *            : User Id on db
	 * @param lat
	 * @param lng
	 * @return Merchant list
	 */
	public ArrayList<Merchant> getVotedLocali(String lat, String lng,
			String start, String limit, String userId) {
		// Sends the default locale text with "it_IT" as the fallback, as in searchLocali.
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(0);

		// Coordinates
		params.add(new BasicNameValuePair("lat", lat));
		// Coordinates and paging are sent unconditionally here, even when null.
		params.add(new BasicNameValuePair("lng", lng));

		// Pagination
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));

		// Language
		params.add(new BasicNameValuePair("lang", language));

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// Replaced by null in the else branch when no reply arrives.
		ArrayList<Merchant> list = new ArrayList<Merchant>();

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_votati", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						Merchant localeInfo = new Merchant();
						// Same required keys and score formatting as searchLocali; a missing one
						// throws and keeps only earlier merchants.
						if (row.has("id")) {
							localeInfo.setId(row.getInt("id"));
							localeInfo.setName(row.getString("nome"));
							localeInfo.setAddress(row.getString("indirizzo"));
							localeInfo.setLogo(row.getString("logo"));
							localeInfo.setScore(BigDecimal.valueOf(
									row.getDouble("punteggio"))
									.toPlainString());
							localeInfo
									.setTotalReviews(row.getString("tot_recensioni"));
							localeInfo.setTotalGallery(row.getString("tot_galleria"));
							localeInfo.setDistance(row.getString("distanza"));
							if (row.getString("abilita_chat")
									.equals("S")) {
								localeInfo.setChatEnabled(true);
							} else
								localeInfo.setChatEnabled(false);
							list.add(localeInfo);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			list = null;
		// null means no reply; an empty list means the reply had no rows.
		return list;
	}

	// ---------------Get User Preferites-------------------------------------------------
	/**
	 * @param userId
	 *            : User Id on db
	 * @param start
	 *            : Wich merchant start reading the list
	 * @param limit
	 *            : How many merchant read
	 * @param lat
	 * @param lng
	 * @return Merchant list
	 */

	public ArrayList<Merchant> getFavorites(String userId, String start,
			String limit, String lat, String lng) {

		// Locale rule as in searchLocali: default locale text, falling back to "it_IT".
		String language = Locale.getDefault().toString() != null ? Locale
				.getDefault().toString() : "it_IT";
		ArrayList<Merchant> list = new ArrayList<Merchant>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// Pagination
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));

		// Language
		params.add(new BasicNameValuePair("lang", language));

		// Coordinates
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_preferiti", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						Merchant localeInfo = new Merchant();
						// Rows with "id" must also carry nome, indirizzo, logo, punteggio,
						// distanza and abilita_chat.
						if (row.has("id")) {
							localeInfo.setId(row.getInt("id"));
							localeInfo.setName(row.getString("nome"));
							localeInfo.setAddress(row.getString("indirizzo"));
							localeInfo.setLogo(row.getString("logo"));
							localeInfo.setScore(BigDecimal.valueOf(
									row.getDouble("punteggio"))
									.toPlainString());
							localeInfo.setDistance(row.getString("distanza"));
							// Unlike searchLocali, tot_recensioni is optional here, and absent or
							// JSON-null values become "0"; tot_galleria is not read.
							if (row.has("tot_recensioni") && row.getString("tot_recensioni")!=null && !row.getString("tot_recensioni").equals("null"))
								localeInfo.setTotalReviews(row.getString("tot_recensioni"));
							else
							localeInfo.setTotalReviews("0");
							if (row.getString("abilita_chat")
									.equals("S")) {
								localeInfo.setChatEnabled(true);
							} else
								localeInfo.setChatEnabled(false);
							list.add(localeInfo);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			list = null;
		// null for no reply, otherwise the favorites parsed before any failure.
		return list;
	}

	// -------------------Report Merchant-------------------------------------------
	/**
	 * @param idLocale
	 *            : Merchant id on db
	 * @param userId
	 *            : User Id on db
	 * @return default rturn value is false
	 */

	public boolean reportLocale(String idLocale, String userId) {
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// Merchant Id
		params.add(new BasicNameValuePair("id_locale", idLocale));
		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_segnalazione", params);

		// false covers every failure: no reply, no "message" array, no rows or no "ok" result.
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// The first row whose result is exactly "ok" returns true at once; later
						// rows are not read.
						if (row.has("result")
								&& row.getString("result").equals("ok")) {
							return true;
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	// -------------------Set/Unset Favorites---------------------------------
	/**
	 * @param idLocale
	 *            : Merchant id on db
	 * @param userId
	 *            : User Id on db
	 * @return is the merchant in the favorites ?
	 */
	public boolean toggleFavorite(String idLocale, String userId) {
		// Starts as false, which is also the result when no reply arrives, so false alone cannot
		// tell a removed favorite from a failed call.
		boolean favorite = false;
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// Merchant Id
		params.add(new BasicNameValuePair("id_locale", idLocale));
		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_preferito", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// Rows count only with result "ok" and a readable flag_cancellato; a row
						// with "ok" but no flag throws and ends parsing.
						if (row.has("result")
								&& row.getString("result").equals("ok")
								&& row.getString("flag_cancellato") != null) {
							// "S" gives false and any other value gives true. With several rows,
							// the last qualifying row sets the result.
							if (row.getString("flag_cancellato").equals("S")) {
								favorite = false;
							} else {
								favorite = true;
							}
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return favorite;
	}

	// ----------------Get User Profile-------------------------------------
	/**
	 * @param userId
	 *            : User Id on db
	 * @return UserProfile
	 */
	public UserProfile getProfile(String userId) {
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_profilo", params);
		// Never null: the profile stays unfilled when no reply arrives or parsing fails.
		UserProfile user = new UserProfile();
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						if (row.has("nominativo")
								&& row.getString("nominativo") != null) {
							user.setFullName(row.getString("nominativo"));
						}
						if (row.has("nome") && row.getString("nome") != null) {
							user.setFirstName(row.getString("nome"));
						}

						if (row.has("cognome")
								&& row.getString("cognome") != null) {
							user.setLastName(row.getString("cognome"));
						}
						if (row.has("mail") && row.getString("mail") != null) {
							user.setEmail(row.getString("mail"));
						}
						if (row.has("data_iscrizione")
								&& row.getString("data_iscrizione") != null) {
							user.setRegistrationDate(row.getString("data_iscrizione"));
						}

						// totale_recensioni and tot_recensioni are two separate keys that fill two
						// separate setters; keep them distinct.
						if (row.has("totale_recensioni")
								&& row.getString("totale_recensioni") != null) {
							user.setTotalReviews(row.getString("totale_recensioni"));
						}
						if (row.has("tot_recensioni")
								&& row.getString("tot_recensioni") != null) {
							user.setReviewCount(row.getString("tot_recensioni"));
						}
						if (row.has("tot_preferiti")
								&& row.getString("tot_preferiti") != null) {
							user.setFavoritesCount(row.getString("tot_preferiti"));
						}
						if (row.has("tot_chat")
								&& row.getString("tot_chat") != null) {
							user.setChatCount(row.getString("tot_chat"));
						}
						// A JSON-null image is stored as the text "null".
						if (row.has("img_profilo")
								&& row.getString("img_profilo") != null) {
							user.setProfileImage(row.getString("img_profilo"));
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With several rows, values from later rows overwrite earlier ones.
		return user;
	}

	// -------------Create Forum's Thread-----------------------------------------

	public boolean createForumThread(String userId, String title, String text) {
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		// title
		params.add(new BasicNameValuePair("titolo", title));
		// text
		params.add(new BasicNameValuePair("testo", text));

		// Posts the thread's title and text for the given user.
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_forum", params);
		
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				// Any non-empty "message" array counts as success; its contents are not inspected.
				if (jArray.length() > 0) {
					return true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	// -------------Reply to Forum's Thread-----------------------------------------

	public boolean replyForumThread(String userId, String threadId, String text) {
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		// threadId
		params.add(new BasicNameValuePair("id_thread", threadId));
		// text
		params.add(new BasicNameValuePair("testo", text));

		// Posts a message to an existing thread, named by id_thread.
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_forum_msg", params);
		
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				// Success is decided only by a non-empty "message" array, as in createForumThread.
				if (jArray.length() > 0) {
					return true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	// -------------Create Chat Thread-----------------------------------------

	public int sendChatThread(String userId, String userDest, String text) {
		// -1 is the failure value, returned when there is no reply, no id or no parseable id.
		int threadId = -1;
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		// User destination Id
		params.add(new BasicNameValuePair("id_utente_dest", userDest));
		// text
		params.add(new BasicNameValuePair("testo", text));

		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_chat", params);
		
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// With several rows, each row with a usable id overwrites the result, so
						// the last one wins.
						if (row.has("id_thread")
								&& row.getString("id_thread") != null) {

							String id = row.getString("id_thread");
							// An empty id leaves -1. "12" becomes 12, while non-numeric text
							// throws NumberFormatException, which is caught below and keeps the
							// earlier value.
							if (!id.equals(""))
								threadId = Integer.parseInt(id);

						}

					}
				}

			} catch (JSONException | NumberFormatException e) {
				// Catching NumberFormatException here stops the loop, so rows after a bad id are
				// not read.
				e.printStackTrace();
			}

		}

		return threadId;
	}
	// -------------Send Chat Message-----------------------------------------

		public boolean sendChatMessage(String userId, String threadId, String text) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);

			// User Id
			params.add(new BasicNameValuePair("id_utente", userId));
			// threadId
			params.add(new BasicNameValuePair("id_thread", threadId));
			
			// text
			params.add(new BasicNameValuePair("testo", text));

			// Posts the text into the given thread; the service reply must carry an id_msg to
			// count as sent.
			JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_chat_msg", params);
			
			if (json != null) {
				try {
					JSONArray jArray = json.getJSONArray("message");

					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject row = jArray.getJSONObject(i);

							// The first row with a non-empty id_msg returns true; "null" text
							// would also pass, since only the empty string is rejected.
							if (row.has("id_msg")
									&& row.getString("id_msg") != null && !row.getString("id_msg").equals("")) {

								return true;

							}

						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// false covers no reply, an unparsable reply and rows without a usable id_msg.
			return false;
		}
	// ---------------------Get user's Chats----------------------------------------
	public ArrayList<ChatMessage> getChats(String userId) {
		// An empty list on no reply or an immediate parse failure, never null.
		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		// Every call sends "gestore" as "N"; the caller cannot change it.
		params.add(new BasicNameValuePair("gestore", "N"));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_chat", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						ChatMessage chat = new ChatMessage();

						JSONObject row = jArray.getJSONObject(i);
						// getInt coerces numeric strings and throws on other text, which ends the
						// loop.
						if (row.has("id") && row.getString("id") != null) {
							chat.setId(row.getInt("id"));
						}
						if (row.has("id_utente")
								&& row.getString("id_utente") != null) {
							chat.setUserId(row.getInt("id_utente"));
						}

						// isNull must come before getInt, because a JSON null passes the getString
						// test as "null" but would make getInt throw.
						if (row.has("id_utente_dest")
								&& row.getString("id_utente_dest") != null
								&& !row.isNull("id_utente_dest"))
							chat.setDestUserId(row.getInt("id_utente_dest"));

						if (row.has("titolo") && row.getString("titolo") != null) {
							chat.setTitle(row.getString("titolo"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							chat.setText(row.getString("testo"));
						}

						if (row.has("data_inserimento")
								&& row.getString("data_inserimento") != null) {
							chat.setInsertDate(row.getString("data_inserimento"));
						}

						if (row.has("img_utente")
								&& row.getString("img_utente") != null) {
							chat.setUserImage(row.getString("img_utente"));
						}

						// Only "S" marks a chat as read; other text marks it unread, and an absent
						// key leaves the default.
						if (row.has("letto") && row.getString("letto") != null) {
							if (row.getString("letto").equals("S"))
								chat.setRead(true);
							else
								chat.setRead(false);
						}
						// Every row is added, even without any known key.
						list.add(chat);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ----------------Get Forum Threads-----------------------------------
	public ArrayList<ForumPost> getForum(String userId, String text) {
		// An empty list when no reply arrives or parsing fails at once.
		ArrayList<ForumPost> list = new ArrayList<ForumPost>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente_src", userId));
		// This call names the user "id_utente_src" and the search text "Testo" with a capital T,
		// unlike the other calls. Form parameter names must match what the service reads, so keep
		// them as they are.
		params.add(new BasicNameValuePair("Testo", text));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_forum", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						ForumPost post = new ForumPost();
						JSONObject row = jArray.getJSONObject(i);
						// Numeric fields go through getInt, so non-numeric text throws and stops
						// parsing.
						if (row.has("id") && row.getString("id") != null) {
							post.setId(row.getInt("id"));
						}
						if (row.has("id_utente")
								&& row.getString("id_utente") != null) {
							post.setUserId(row.getInt("id_utente"));
						}

						if (row.has("titolo") && row.getString("titolo") != null) {
							
							post.setTitle(row.getString("titolo"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							post.setText(row.getString("testo"));
						}

						if (row.has("data_inserimento")
								&& row.getString("data_inserimento") != null) {
							post.setInsertDate(row.getString("data_inserimento"));
						}

						if (row.has("nome_utente")
								&& row.getString("nome_utente") != null) {
							post.setUserName(row.getString("nome_utente"));
						}
						if (row.has("img_utente")
								&& row.getString("img_utente") != null) {
							post.setUserImage(row.getString("img_utente"));
						}

						// Every row is added, even without any known key.
						list.add(post);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ----------------Get Forum's Thread Messages-----------------------------------
	public ArrayList<ForumPost> getForumMessages(String userId, String threadId) {
		// Reads one thread's messages; an empty list on no reply.
		ArrayList<ForumPost> list = new ArrayList<ForumPost>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		// The thread id is passed through as given.
		params.add(new BasicNameValuePair("id_thread", threadId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_forum_msg", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						ForumPost post = new ForumPost();
						JSONObject row = jArray.getJSONObject(i);
						if (row.has("id") && row.getString("id") != null) {
							post.setId(row.getInt("id"));
						}
						if (row.has("id_utente")
								&& row.getString("id_utente") != null) {
							post.setUserId(row.getInt("id_utente"));
						}

						if (row.has("titolo") && row.getString("titolo") != null) {
							post.setTitle(row.getString("titolo"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							post.setText(row.getString("testo"));
						}

						if (row.has("data_inserimento")
								&& row.getString("data_inserimento") != null) {
							post.setInsertDate(row.getString("data_inserimento"));
						}

						// Messages also carry the author's registration date and review total when
						// the service sends them.
						if (row.has("data_iscrizione")
								&& row.getString("data_iscrizione") != null) {
							post.setRegistrationDate(row.getString("data_iscrizione"));
						}
						if (row.has("totale_recensioni")
								&& row.getString("totale_recensioni") != null) {
							post.setTotalReviews(row.getString("totale_recensioni"));
						}
						if (row.has("nome_utente")
								&& row.getString("nome_utente") != null) {
							post.setUserName(row.getString("nome_utente"));
						}
						if (row.has("img_utente")
								&& row.getString("img_utente") != null) {
							post.setUserImage(row.getString("img_utente"));
						}
						
						// Only "0" means not new; any other text, including "null", marks the post
						// as new.
						if (row.has("new_forum")
								&& row.getString("new_forum") != null) {
							if (row.getString("new_forum").equals("0"))
								post.setNewPost(false);
							else
								post.setNewPost(true);
						}

						list.add(post);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ----------------Get Chat Thread Messages-----------------------------------
	public ArrayList<ChatMessage> getChatMessages(String userId,
			String threadId) {
		// Reads one chat thread's messages; an empty list on no reply.
		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));
		params.add(new BasicNameValuePair("id_thread", threadId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_chat_msg", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						ChatMessage message = new ChatMessage();

						JSONObject row = jArray.getJSONObject(i);
						if (row.has("id") && row.getString("id") != null) {
							message.setId(row.getInt("id"));
						}
						if (row.has("id_utente")
								&& row.getString("id_utente") != null) {
							message.setUserId(row.getInt("id_utente"));
						}

						// The thread id is parsed with getInt, so non-numeric text throws and ends
						// the loop.
						if (row.has("id_thread")
								&& row.getString("id_thread") != null) {
							message.setThreadId(row.getInt("id_thread"));
						}

						if (row.has("titolo") && row.getString("titolo") != null) {
							message.setTitle(row.getString("titolo"));
						}

						if (row.has("testo") && row.getString("testo") != null) {
							message.setText(row.getString("testo"));
						}

						if (row.has("data_inserimento")
								&& row.getString("data_inserimento") != null) {
							message.setInsertDate(row.getString("data_inserimento"));
						}
						if (row.has("img_utente")
								&& row.getString("img_utente") != null) {
							message.setUserImage(row.getString("img_utente"));
						}

						// Only "S" marks a message as read; an absent key leaves the default.
						if (row.has("letto") && row.getString("letto") != null) {
							if (row.getString("letto").equals("S"))
								message.setRead(true);
							else
								message.setRead(false);
						}
						list.add(message);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	// ------------------Get Homepage---------------------------------------------
	/**
	 * 
	 * @param latitude
	 * @param longitude
	 * @return HomeData
	 */
	public HomeData getHomepage(String latitude, String longitude, String userId) {
		// Never null: the home data stays unfilled when no reply arrives or parsing fails, and
		// lists already set before a failure remain.
		HomeData home = new HomeData();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);

		// Coordinates
		params.add(new BasicNameValuePair("lat", latitude));
		// Coordinates and user id are sent unconditionally.
		params.add(new BasicNameValuePair("lng", longitude));

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_homepage", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					// Each row may carry any mix of banner, counts, events and forum posts; later
					// rows overwrite earlier values.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						if (row.has("nome_utente")
								&& row.getString("nome_utente") != null) {
							home.setUserName(row.getString("nome_utente"));
						}
						if (row.has("url_banner")
								&& row.getString("url_banner") != null) {
							home.setBannerUrl(row.getString("url_banner"));
						}
						if (row.has("img_banner")
								&& row.getString("img_banner") != null) {
							home.setBannerImage(row.getString("img_banner"));
						}

						// Only the last element's tot_vicinanze is kept. For example, two elements
						// with "3" and "5" leave "5".
						if (row.has("ristoranti")) {
							for (int j = 0; j < row.getJSONArray("ristoranti")
									.length(); j++) {
								home.setNearbyCount(row.getJSONArray("ristoranti")
										.getJSONObject(j)
										.getString("tot_vicinanze"));
							}
						}

						// "0" means no new chat; any other text, including "null", sets the flag.
						if (row.has("new_chat")
								&& row.getString("new_chat") != null) {
							if (row.getString("new_chat").equals("0"))
								home.setNewChat(false);
							else
								home.setNewChat(true);
						}

						// A new list is built and set for every row carrying "eventi", so the last
						// such row's events replace earlier ones.
						if (row.has("eventi")) {

							ArrayList<Event> events = new ArrayList<Event>();
							// An element failing to parse throws and ends the whole reply parse;
							// events collected so far in this row are not stored.
							for (int j = 0; j < row.getJSONArray("eventi")
									.length(); j++) {
								JSONObject rowEv = row.getJSONArray("eventi")
										.getJSONObject(j);
								Event event = new Event();
								if (rowEv.has("id")
										&& rowEv.getString("id") != null) {
									event.setId(rowEv.getString("id"));
								}

								if (rowEv.has("id_locale")
										&& rowEv.getString("id_locale") != null) {
									event.setLocaleId(rowEv.getString("id_locale"));
								}

								if (rowEv.has("testo")
										&& rowEv.getString("testo") != null) {
									event.setText(rowEv.getString("testo"));
								}
								if (rowEv.has("titolo")
										&& rowEv.getString("titolo") != null) {
									event.setTitle(rowEv.getString("titolo"));
								}
								if (rowEv.has("tipologia")
										&& rowEv.getString("tipologia") != null) {
									event.setType(rowEv.getString("tipologia"));
								}
								if (rowEv.has("immagine")
										&& rowEv.getString("immagine") != null) {
									event.setImage(rowEv.getString("immagine"));

								}
								if (rowEv.has("data_inizio")
										&& rowEv.getString("data_inizio") != null) {
									event.setStartDate(rowEv.getString("data_inizio"));

								}
								if (rowEv.has("data_fine")
										&& rowEv.getString("data_fine") != null) {
									event.setEndDate(rowEv.getString("data_fine"));
								}
								// Home events also carry merchant details (logo, score, favorite,
								// address), which the event list calls do not read.
								if (rowEv.has("logo")
										&& rowEv.getString("logo") != null) {
									event.setLogo(rowEv.getString("logo"));
								}
								// Kept as raw text, unlike the BigDecimal formatting elsewhere: a
								// score sent as 4 stays "4" here.
								if (rowEv.has("punteggio")
										&& rowEv.getString("punteggio") != null) {
									event.setScore(rowEv.getString("punteggio"));
								}

								// The favorite value is stored as its text, for example "S", not
								// as a boolean.
								if (rowEv.has("preferito")
										&& rowEv.getString("preferito") != null) {
									event.setFavorite(rowEv.getString("preferito"));
								}

								if (rowEv.has("indirizzo")
										&& rowEv.getString("indirizzo") != null) {
									event.setAddress(rowEv.getString("indirizzo"));
								}
								if (rowEv.has("distanza")
										&& rowEv.getString("distanza") != null) {
									event.setDistance(rowEv.getString("distanza"));
								}

								events.add(event);

							}
							// Replaces any event list from an earlier row.
							home.setEvents(events);
						}
						

						// Forum posts follow the same replace-per-row rule as events.
						if (row.has("forum")) {

							ArrayList<ForumPost> posts = new ArrayList<ForumPost>();
							for (int j = 0; j < row.getJSONArray("forum")
									.length(); j++) {
								JSONObject rowEv = row.getJSONArray("forum")
										.getJSONObject(j);
								ForumPost post = new ForumPost();
								if (rowEv.has("id")
										&& rowEv.getString("id") != null) {
									post.setId(rowEv.getInt("id"));
								}
								if (rowEv.has("id_utente")
										&& rowEv.getString("id_utente") != null) {
									post.setUserId(rowEv.getInt("id_utente"));
								}

								if (rowEv.has("titolo")
										&& rowEv.getString("titolo") != null) {
									post.setTitle(rowEv.getString("titolo"));
								}

								if (rowEv.has("testo")
										&& rowEv.getString("testo") != null) {
									post.setText(rowEv.getString("testo"));
								}

								if (rowEv.has("data_inserimento")
										&& rowEv.getString("data_inserimento") != null) {
									post.setInsertDate(rowEv.getString("data_inserimento"));
								}

								if (rowEv.has("nome_utente")
										&& rowEv.getString("nome_utente") != null) {
									post.setUserName(rowEv.getString("nome_utente"));
								}
								if (rowEv.has("img_utente")
										&& rowEv.getString("img_utente") != null) {
									post.setUserImage(rowEv.getString("img_utente"));
								}
								// Only "0" means not new; anything else marks the post as new.
								if (rowEv.has("new_forum")
										&& rowEv.getString("new_forum") != null) {
									if (rowEv.getString("new_forum").equals("0"))
										post.setNewPost(false);
									else
										post.setNewPost(true);
								}

								posts.add(post);

							}
							// Replaces any forum list set by an earlier row.
							home.setForumPosts(posts);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return home;
	}

	// ---------Get App link-----------------------------------------------
	public String getAppLink(String userId) {
		// Stays empty unless a row carries "link"; the request always sends "tipo" as "A" with the
		// user id.
		String link = "";

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// Tipo
		params.add(new BasicNameValuePair("tipo", "A"));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_passa_app", params);

		// An empty string covers no reply, no rows and a parse failure.
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// With several rows, the last link wins.
						if (row.has("link") && row.getString("link") != null) {
							link = row.getString("link");

						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return link;
	}

	// ---------Get Opening Hours-----------------------------------------------
	/**
	 * @param idLocale
	 *            : Merchant id on db
	 * @param userId
	 *            : User Id on db
	 * @return Opening hours list
	 */
	public ArrayList<OpeningHours> getOpeningHours(String idLocale, String userId) {
		// An empty list on no reply; entries keep the service's row order.
		ArrayList<OpeningHours> list = new ArrayList<OpeningHours>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// Merchant Id
		params.add(new BasicNameValuePair("id_locale", idLocale));
		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_orari", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						OpeningHours hours = new OpeningHours();
						JSONObject row = jArray.getJSONObject(i);

						// Only rows with "giorno" are read. Such rows must also carry all four
						// time keys and "chiuso", or the row throws and later days are lost.
						if (row.has("giorno")) {
							hours.setDay(row.getString("giorno"));
							// These null tests always pass; a JSON null time is stored as the text
							// "null".
							if (row.getString("orario_inizio_am") != null)
								hours.setMorningOpen(row.getString("orario_inizio_am"));
							if (row.getString("orario_fine_am") != null)
								hours.setMorningClose(row.getString("orario_fine_am"));
							if (row.getString("orario_inizio_pm") != null)
								hours.setAfternoonOpen(row.getString("orario_inizio_pm"));
							if (row.getString("orario_fine_pm") != null)
								hours.setAfternoonClose(row.getString("orario_fine_pm"));
							// The closed flag is stored as the service's text, not converted to a
							// boolean.
							if (row.getString("chiuso") != null)
								hours.setClosed(row.getString("chiuso"));
							// A day is added only after all six values were read.
							list.add(hours);
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	//------------get Notification Types-------------------------
	
	public ArrayList<NotificationType> getNotificationTypes(String userId) {
		// An empty list on no reply; every parsed row is added even without an id or description.
		ArrayList<NotificationType> list = new ArrayList<NotificationType>();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_tipi_notifica", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						NotificationType notification = new NotificationType();
						JSONObject row = jArray.getJSONObject(i);

						// Description and id are both optional, so an entry may carry only one of
						// them.
						if (row.has("descrizione") && row.getString("descrizione")!= null) {
							notification.setDescription(row.getString("descrizione"));

							
						}
						if (row.has("id") && row.getString("id")!= null) {
							notification.setId(row.getString("id"));

							
						}
						list.add(notification);

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	// ---------Set Device Info-----------------------------------------------
	
	public boolean setDeviceInfo(String userId, String tipoId){
		// Stays false unless some row reports "ok".
		boolean done = false;
		// Only two parameters are sent; the capacity of 8 is just the starting size.
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		
		params.add(new BasicNameValuePair("id_utente", userId));
		params.add(new BasicNameValuePair("id_tipo", tipoId));
		
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_device_info", params);
		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);
						// There is no early return: every row is read, and any row with "ok" makes
						// the result true.
						if(row.has("result") && (row.getString("result").equals("ok"))) {
							done = true;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}	
		// false covers no reply, parse failure and rows without "ok".
		return done;
	}

	// ------------------Upload Comment Image----------------------------------------------
			/**
			 * Sends one image of a comment as multipart form data. Returns whether the service took it.
			 */
			public boolean uploadImage(Bitmap scaledBitmap, String idUser,
					String idComment, String imgName) {

				 // Every failure inside the block, including a null bitmap, is caught below and
				 // turned into false.
				 try {
					Log.w("CityGuide", "UploadFile");
					
					  ByteArrayOutputStream stream = new ByteArrayOutputStream();
					  // PNG is lossless, so the quality argument 0 is ignored by Bitmap.compress;
					  // the whole image is held in memory as bytes.
					  scaledBitmap.compress (Bitmap.CompressFormat.PNG, 0, stream);
					  byte[] image=stream.toByteArray();
					  
					  // A fresh client per image, shut down after the response body has been read.
					  HttpClient httpclient = new DefaultHttpClient();
	                  HttpPost httppost = new HttpPost("http://ws.cityguide.example/app/cldapi/ws/set_commento_img");
	                  // The multipart entity uses browser-compatible mode.
	                  @SuppressWarnings("deprecation")
						MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

	                  multipartEntity.addPart("id_utente", new StringBody(idUser));
	                  multipartEntity.addPart("id_commento", new StringBody(idComment));
	                  // The image is sent as the part "FILE" with type image/png and imgName as
	                  // its file name; the ids go as text parts.
	                  multipartEntity.addPart("FILE", new ByteArrayBody(image, "image/png", imgName));
	                  httppost.setEntity(multipartEntity);
	                  HttpResponse response = httpclient.execute(httppost);
	                  // The body is read fully as UTF-8 before the connection manager is shut
	                  // down, since shutting down first would cut off the stream.
	                  BufferedReader reader = new BufferedReader(
	                             new InputStreamReader(
	                                   response.getEntity().getContent(), "UTF-8"));

	                    StringBuilder sResponse = new StringBuilder();
	                    String line;
	                    while ((line = reader.readLine()) != null) {
	                        sResponse.append(line);
	                    }
	                    // The body is only printed; its content plays no part in the result.
	                    System.out.println("Response: " + sResponse);
	                    reader.close();
	                    // Called only on this success path; the status line is still readable
	                    // afterwards because it was already received.
	                    httpclient.getConnectionManager().shutdown();
	                    // Success is judged by the status code alone: 200 or 201 gives true, 404
	                    // or 500 gives false.
	                    int status = response.getStatusLine().getStatusCode();
	                    return status >= 200 && status < 300;
					  
					 } catch (Exception e) { 
						 // Any exception, including one during compression or reading, ends here
						 // and the method returns false.
						 Log.w("CityGuideException", e.getMessage());
					  Log.e(e.getClass().getName(), e.getMessage());  
					  }
					  // Reached only after an exception.
					  return false;
					 

			}
			
			/**
			 * Uploads the images one after another through uploadImage, all under the same comment
			 * and user.
			 */
			public boolean uploadCommentImages(String idComment, String userId, ArrayList<Bitmap> imgs){
				boolean done=false;
				Log.w("CityGuide", "setCommentoImg");
				Log.w("CityGuide", idComment);
				Log.w("CityGuide", userId);
				// Logs the first image only when the list is non-empty; a null or empty list is
				// just reported in the log.
				if(imgs!=null && imgs.size()>0){
					Log.w("CityGuide", imgs.get(0).toString());
				}
				else Log.w("CityGuide", "No files received");
				
					// A null list skips the loop and returns false.
					if (imgs!=null)
					try {
						for(int i=0;i<imgs.size();i++){
							
							// Names run by index, so three images are sent as imageToUpload0,
							// imageToUpload1 and imageToUpload2.
							String imgName="imageToUpload"+i;
							
							
							
							Bitmap bitmap=imgs.get(i);
				                try{
				                	// The first failed upload returns false at once; images before
				                	// it have already been sent, and later ones are not tried.
				                	if (!uploadImage(bitmap, userId, idComment, imgName))
				                		return false;
				                }
				                catch(Exception e){
				                	// Failures inside uploadImage are already turned into false
				                	// there, so this catch only guards the call itself.
				                	Log.w("CityGuideException", e.getMessage());
				                }
				                
				                // Set after each successful upload, so an empty list returns false
				                // and one or more successes return true.
				                done = true;
						
						}
					} catch (Exception e) {
						Log.w("CityGuideException", e.getMessage());
						e.printStackTrace();
					}
				
					// true only if every image in a non-empty list was accepted.
					return done;
				
			}

	// ---------Share Event-----------------------------------------------
	public String shareEvent(String userId, String eventId) {
		// Stays empty unless the reply carries "testo" or "link".
		String shareText = "";

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		// User Id
		params.add(new BasicNameValuePair("id_utente", userId));

		// Event Id
		params.add(new BasicNameValuePair("id_evento", eventId));

		// getting JSON string from URL
		JSONObject json = client.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/set_condividi_evento", params);

		if (json != null) {
			try {
				JSONArray jArray = json.getJSONArray("message");

				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject row = jArray.getJSONObject(i);

						// Each row's text replaces whatever was built before, so with several rows
						// only the last text stays.
						if (row.has("testo") && row.getString("testo") != null) {
							shareText = row.getString("testo");
						}
						// The link is appended after a space. For example, text "Vieni" and link
						// "x" give "Vieni x", while a link with no text gives " x" with a leading
						// space.
						if (row.has("link") && row.getString("link") != null) {
							shareText = shareText + " " + row.getString("link");
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The empty string covers no reply, no rows and a parse failure.
		return shareText;
	}

    
}
