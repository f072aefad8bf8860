/*
 * Part of the stand-in for the app's backend (see StandInServer): the state kept while it runs
 * (sessions, devices, users with their molecules, posts and private chats with their members,
 * followers, messages, likes, views, declines, reports) and every command the app sends, each
 * answered from that state in the app's envelope: Data, ExtraResponseItems, and only on failure
 * Error {ErrorMessage, ErrorCode}.
 */

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the whole backend state in memory and answers each command from it. Handle is
 * synchronized, so one request runs at a time. It resolves the session from CurrentSessionId,
 * dispatches through Run on the lower-cased area/command, and turns a Fail thrown in any handler
 * into an error envelope instead of Data. Sessions reach a user through their UDID in devices, so
 * a command that needs Me only works after OpenSession and then CreateNewUser or MakeUserLogin.
 * Posts, messages and reports all take codes from the one counter nextObjectCode, and
 * messagesByCode must stay in step with each post's message list.
 */
final class Backend
{
	/**
	 * Sent back as Error.ErrorCode. ERR_SYNC comes from the key and clock check in OpenSession.
	 * ERR_SESSION covers both an unknown session and a device with no user bound to it.
	 */
	static final int ERR_GENERAL = 1000, ERR_PARAM = 1001, ERR_SESSION = 1002, ERR_LOGIN = 1003, ERR_NOT_ALLOWED = 1004,
		ERR_NOT_FOUND = 1005, ERR_TAKEN = 1006, ERR_NO_RATING = 1049, ERR_PAGE_EXISTS = 1064, ERR_SYNC = 1065, ERR_CANNOT_JOIN = 1071;
	static final String KEY_PREFIX = "Talvara-Mobile-";
	/**
	 * FindPost throws this text for both an unknown and a closed post, so the client cannot tell
	 * the two apart.
	 */
	static final String POST_GONE = "error on find post: Object reference not set to an instance of an object.";
	/**
	 * Read once, when the class loads, from the system property standin.keySkewSeconds. The
	 * default of 600 allows ten minutes either way.
	 */
	static final long KEY_SKEW_SECONDS = Long.getLong("standin.keySkewSeconds", 600);
	/**
	 * STRICT resolving with uuuu rejects impossible dates such as February 30 instead of adjusting
	 * them, so CheckKey reports them as malformed. The same pattern formats every date sent out.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

	/**
	 * Unchecked exception that aborts a command. Handle turns its message and code into the Error
	 * envelope, and any state a handler changed before throwing stays changed.
	 */
	static final class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(String message, int code)
		{
			super(message);
			this.code = code;
		}
	}

	/**
	 * state is 3 on open and only 1..3 afterwards. hoursDiff is clamped to -18..18 and shifts
	 * every date sent on this session.
	 */
	static final class Session
	{
		String id, udid, deviceOS;
		int hoursDiff, state;
		long openedAt, lastSeen;
	}

	/**
	 * code keys both users and devices. The three rate maps are keyed by category, sub-category
	 * and page code. UpdateUserHappinessRating stores only rates 1..10 there, and a rate of 0
	 * removes the entry.
	 */
	static final class User
	{
		int code;
		String nick = "", pin = "", login = "", password = "", pushToken = "";
		Map<String, String> profile = new LinkedHashMap<>();
		Map<String, String> settings = new LinkedHashMap<>();
		Map<Integer, Integer> catRates = new HashMap<>(), subRates = new HashMap<>(), pageRates = new HashMap<>();
		long createdAt;
	}

	/**
	 * In the commands here, type 1 is text a user wrote, 2 a join and 3 a leave or removal (both
	 * carrying the nick at that moment), and 4 a rating change.
	 */
	static final class Message
	{
		int code, postCode, userCode, type;
		String text, nick;
		long at;
	}

	/**
	 * A group, or a chat between the manager and its one member. members excludes the manager, so
	 * a group holds 1 + members.size() people. lastRead maps a user code to the last message code
	 * that user has read. hiddenFor lists chat participants who left the chat.
	 */
	static final class Post
	{
		int code, manager, maxMembers, topicCode;
		boolean chat, closed;
		String name = "", text = "", target = "", topicType = "";
		long createdAt;
		List<Integer> members = new ArrayList<>(), followers = new ArrayList<>();
		Set<Integer> likes = new HashSet<>(), viewed = new HashSet<>(), declined = new HashSet<>(), hiddenFor = new HashSet<>();
		List<Message> messages = new ArrayList<>();
		Map<Integer, Integer> lastRead = new HashMap<>();
	}

	/** One request: its parameters, its session, and the rating to send back as an extra item. */
	private final class Req
	{
		final Map<String, String> p;
		Session session;
		/**
		 * When a handler sets this, it replaces the user's overall rating in the extra item, as
		 * SimulateUserMolecule does.
		 */
		Double extraRating;

		Req(Map<String, String> p)
		{
			this.p = p;
			// An absent or unknown id leaves session null. Commands that need a session call
			// Session(), which then fails with ERR_SESSION.
			this.session = sessions.get(p.getOrDefault("CurrentSessionId", ""));
		}

		String Str(String name)
		{
			return p.getOrDefault(name, "");
		}

		boolean Has(String name)
		{
			return p.containsKey(name);
		}

		/**
		 * Parses as a double and truncates, so "7.9" gives 7, "-0.5" gives 0 and "1e12" saturates
		 * to 2147483647. A missing or blank value gives def, and unparsable text fails with
		 * ERR_PARAM.
		 */
		int Int(String name, int def)
		{
			String v = p.get(name);
			if (v == null || v.trim().isEmpty())
				return def;
			try
			{
				return (int) Double.parseDouble(v.trim());
			}
			catch (NumberFormatException e)
			{
				throw new Fail("Bad number in " + name + ": " + v, ERR_PARAM);
			}
		}

		/**
		 * Only absence fails here. A present but blank value passes and becomes 0 through
		 * Int(name, 0).
		 */
		int Int(String name)
		{
			if (!p.containsKey(name))
				throw new Fail("Missing parameter " + name, ERR_PARAM);
			return Int(name, 0);
		}

		Session Session()
		{
			if (session == null)
				throw new Fail("Unknown session, please restart the app", ERR_SESSION);
			return session;
		}

		/** The user bound to this session's device, or null. */
		User UserOrNull()
		{
			if (session == null)
				return null;
			// The binding is per device, not per session. Every session opened with the same UDID
			// sees the same user, and logout removes it for all of them.
			Integer code = devices.get(session.udid);
			return code == null ? null : users.get(code);
		}

		/**
		 * Checks the session first, so an unknown session reports the restart message and not the
		 * no-user one.
		 */
		User Me()
		{
			Session();
			User me = UserOrNull();
			if (me == null)
				throw new Fail("No user is registered on this device", ERR_SESSION);
			return me;
		}

		int Hours()
		{
			// Without a session the offset is 0, so dates come out in UTC.
			return session == null ? 0 : session.hoursDiff;
		}
	}

	final Catalogue cat;
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, Integer> devices = new HashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Message> messagesByCode = new HashMap<>();
	final List<JSONObject> reports = new ArrayList<>();
	final List<JSONObject> outbox = new ArrayList<>();
	private final int globalVersion, defaultMaxMembers;
	private final JSONObject appSettings;
	private final SecureRandom random = new SecureRandom();
	private int nextUserCode = 1, nextObjectCode = 5001;

	/**
	 * Seeds the state from the data JSON. Users load before posts because seeded messages look up
	 * their senders in users, and the User code of a message must name a seeded user.
	 */
	Backend(JSONObject data)
	{
		cat = new Catalogue(data);
		globalVersion = data.optInt("GlobalParametersVersion", 1);
		defaultMaxMembers = data.optInt("DefaultMaxMembersNumber", 6);
		// Without ApplicationSettings in the data, the app gets {EnableStates:false}.
		appSettings = data.optJSONObject("ApplicationSettings") != null ? data.getJSONObject("ApplicationSettings") : new JSONObject().put("EnableStates", false);
		long now = System.currentTimeMillis();

		JSONArray us = data.optJSONArray("Users");
		for (int i = 0; us != null && i < us.length(); i++)
		{
			JSONObject u = us.getJSONObject(i);
			// Seeded users are dated thirty days back, at 86400000 ms a day.
			User user = NewUser(u.getInt("Code"), now - 86400000L * 30);
			user.nick = u.optString("NickName", "");
			user.login = u.optString("UserLogin", "");
			user.password = u.optString("UserPassword", "");
			user.pin = u.optString("PIN", "");
			JSONObject attrs = u.getJSONObject("Attributes");
			Map<String, String> profile = new LinkedHashMap<>();
			for (String key : attrs.keySet())
			{
				// Every attribute must resolve through the catalogue, or construction stops with
				// IllegalArgumentException. The profile keeps the entry's AttributeKey and Value,
				// not the raw text.
				JSONObject entry = cat.ValueEntry(key, attrs.getString(key));
				if (entry == null)
					throw new IllegalArgumentException("data.json: user " + user.code + " has an unknown " + key + " value");
				profile.put(entry.getString("AttributeKey"), entry.getString("Value"));
			}
			user.profile = cat.Ordered(profile);
			LoadRates(u.optJSONObject("CategoryRates"), user.catRates);
			LoadRates(u.optJSONObject("SubCategoryRates"), user.subRates);
			LoadRates(u.optJSONObject("PageRates"), user.pageRates);
		}

		// Post and message codes interleave. A first post with two messages gets 5001 and its
		// messages 5002 and 5003, then the next post gets 5004.
		JSONArray ps = data.optJSONArray("Posts");
		for (int i = 0; ps != null && i < ps.length(); i++)
		{
			JSONObject s = ps.getJSONObject(i);
			Post post = new Post();
			post.code = nextObjectCode++;
			// PostType is case-insensitive and defaults to a group. A chat always gets maxMembers
			// 2, whatever MaxMembers says.
			post.chat = "Chat".equalsIgnoreCase(s.optString("PostType", "Post"));
			post.manager = s.getInt("Manager");
			post.createdAt = now - s.optLong("MinutesAgo", 0) * 60000;
			post.name = s.optString("Name", "");
			post.text = s.optString("Text", "");
			post.target = s.optString("TargetAttributes", "");
			post.topicType = s.optString("TopicType", "");
			post.topicCode = s.optInt("TopicCode", 0);
			post.maxMembers = post.chat ? 2 : s.optInt("MaxMembers", defaultMaxMembers);
			post.members = IntList(s.optJSONArray("Members"));
			post.followers = IntList(s.optJSONArray("Followers"));
			post.likes.addAll(IntList(s.optJSONArray("Likes")));
			posts.put(post.code, post);
			JSONArray ms = s.optJSONArray("Messages");
			for (int j = 0; ms != null && j < ms.length(); j++)
			{
				JSONObject m = ms.getJSONObject(j);
				User sender = users.get(m.getInt("User"));
				int type = m.optInt("Type", 1);
				// For join and leave messages (types 2 and 3) the text is the sender's nick, as it
				// is at run time, and Text is not read.
				AddMessage(post, sender, type, type == 2 || type == 3 ? sender.nick : m.getString("Text"), now - m.optLong("MinutesAgo", 0) * 60000);
			}
			// Every participant, followers included, starts with all seeded messages read, so
			// seeded posts show no unread messages.
			for (int code : Participants(post))
				post.lastRead.put(code, LastCode(post));
		}
	}

	/**
	 * Keys are parsed with Integer.parseInt and values are stored as given. A 0 read here stays as
	 * an entry, which readers then treat as unrated.
	 */
	private static void LoadRates(JSONObject src, Map<Integer, Integer> into)
	{
		if (src != null)
			for (String k : src.keySet())
				into.put(Integer.parseInt(k), src.getInt(k));
	}

	private static List<Integer> IntList(JSONArray a)
	{
		List<Integer> res = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			res.add(a.getInt(i));
		return res;
	}

	/**
	 * A positive code is used as given and replaces any user already stored under it; 0 takes
	 * nextUserCode. For example, seeding codes 3 and 1 leaves nextUserCode at 4, so the first
	 * created user gets 4.
	 */
	private User NewUser(int code, long createdAt)
	{
		User u = new User();
		u.code = code > 0 ? code : nextUserCode;
		nextUserCode = Math.max(nextUserCode, u.code + 1);
		u.createdAt = createdAt;
		u.settings.put("Notify_PostsMessages", "On");
		u.settings.put("Notify_Invitations", "On");
		users.put(u.code, u);
		return u;
	}

	static JSONObject ErrorReply(String message, int code)
	{
		return new JSONObject().put("Error", new JSONObject().put("ErrorMessage", message).put("ErrorCode", code));
	}

	/** Answers one request, or returns null when the path names no known area. */
	synchronized JSONObject Handle(String area, String command, Map<String, String> params)
	{
		String a = area.toLowerCase();
		// An unknown area gives null rather than an error envelope, leaving the caller to answer.
		// An unknown command in a known area fails with ERR_GENERAL.
		if (!a.equals("sessions") && !a.equals("appglobals") && !a.equals("users") && !a.equals("posts") && !a.equals("pages"))
			return null;
		Req r = new Req(params);
		Object data;
		try
		{
			// Dispatch uses the lower-cased path, while the text as sent is kept for the
			// unknown-command message. lastSeen only moves when the command succeeds.
			data = Run(a + "/" + command.toLowerCase(), area + "/" + command, r);
			if (r.session != null)
				r.session.lastSeen = System.currentTimeMillis();
		}
		catch (Fail f)
		{
			return ErrorReply(f.getMessage(), f.code);
		}
		JSONObject reply = new JSONObject().put("Data", data);
		// The user is looked up after the command ran, so a login, new user or logout in this very
		// request decides whether the rating item is sent. With neither an extraRating nor a user,
		// ExtraResponseItems is an empty array.
		User me = r.UserOrNull();
		Double rating = r.extraRating != null ? r.extraRating : (me != null ? (Double) Overall(me) : null);
		JSONArray extra = new JSONArray();
		if (rating != null)
			extra.put(new JSONObject().put("Key", "HapinessRating").put("Value", rating));
		reply.put("ExtraResponseItems", extra);
		return reply;
	}

	/**
	 * Each handler returns the Data value or throws Fail. The global-data and autocomplete cases
	 * check the session here, because those helpers take no Req.
	 */
	private Object Run(String cmd, String asSent, Req r)
	{
		switch (cmd)
		{
		case "sessions/opensession": return OpenSession(r);
		case "sessions/updatesessionstate": return UpdateSessionState(r);
		case "appglobals/getglobalapplicationdata": r.Session(); return GlobalData();
		case "appglobals/reportonsystem": return ReportOnSystem(r);
		case "pages/createnewpage": return CreateNewPage(r);
		case "pages/findpagesbysubcategory": return FindPagesBySubCategory(r);
		case "posts/addpostmessage": return AddPostMessage(r);
		case "posts/autocompletehappinesscomponent": r.Session(); return cat.AutoComplete(r.Str("SearchText"));
		case "posts/createnewchat": return CreateNewChat(r);
		case "posts/createnewpost": return CreateNewPost(r);
		case "posts/declinepost": return DeclinePost(r);
		case "posts/deletepostmember": return DeletePostMember(r);
		case "posts/exploreposts": return ExplorePosts(r, false);
		case "posts/findpostslistforpeoplelikeme": return ExplorePosts(r, true);
		case "posts/findmyposts": return FindMyPosts(r);
		case "posts/findpostbycode": return FindPostByCode(r);
		case "posts/findpostsbycodes": return FindPostsByCodes(r);
		case "posts/findrelevantpostslistforme": return Invitations(r.Me());
		case "posts/markpostasviewed": return MarkPostAsViewed(r);
		case "posts/postlike": return Like(r, true);
		case "posts/postunlike": return Like(r, false);
		case "posts/registerpostfollower": return RegisterPostFollower(r);
		case "posts/registerpostmember": return RegisterPostMember(r);
		case "posts/unregisterpostmember": return UnregisterPostMember(r);
		case "posts/updatepostmaxmembersnumber": return UpdatePostMaxMembersNumber(r);
		case "posts/updatepostname": return UpdatePostName(r);
		case "users/calculatedetailedusershappinessrating": return CalculateDetailedRating(r);
		case "users/comparecategoriesratings": return CompareCategoriesRatings(r);
		case "users/createnewuser": return CreateNewUser(r);
		case "users/forgotpin": return ForgotPIN(r);
		case "users/getusermolecule": return GetUserMolecule(r);
		case "users/makeuserlogin": return MakeUserLogin(r);
		case "users/makeuserlogout": return MakeUserLogout(r);
		case "users/notifyuserhappinessratingupdate": return NotifyRatingUpdate(r);
		case "users/simulateusermolecule": return SimulateUserMolecule(r);
		case "users/updatepushnotificationsdevicetoken": return UpdatePushToken(r);
		case "users/updateuser": return UpdateUser(r);
		case "users/updateuserhappinessrating": return UpdateUserHappinessRating(r);
		default: throw new Fail("Unknown command " + asSent, ERR_GENERAL);
		}
	}

	/////////////////////////////// sessions and globals ///////////////////////////////

	/**
	 * The Key is the app's: Base64 of "Talvara-Mobile-" + UTC "yyyy-MM-dd HH:mm:ss", rotated left
	 * by 25 characters. Returns null when it is well formed and within the allowed clock skew.
	 */
	static String CheckKey(String key, long nowMs)
	{
		if (key == null || key.isEmpty())
			return "Missing session key";
		// Turns spaces back into '+', since form decoding turns an unescaped '+' into a space.
		key = key.replace(' ', '+');
		if (key.length() <= 25)
			return "Malformed session key";
		// Undoes the rotation by moving the last 25 characters back to the front. With a
		// 40-character key, n is 15, so b64 is key[15..40) followed by key[0..15).
		int n = key.length() - 25;
		String b64 = key.substring(n) + key.substring(0, n);
		String text;
		try
		{
			byte[] raw = Base64.getDecoder().decode(b64);
			// Re-encoding must reproduce the text exactly, so only the encoder's own canonical
			// output is accepted.
			if (!Base64.getEncoder().encodeToString(raw).equals(b64))
				return "Malformed session key";
			text = new String(raw, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "Malformed session key";
		}
		if (!text.startsWith(KEY_PREFIX))
			return "Malformed session key";
		LocalDateTime t;
		try
		{
			t = LocalDateTime.parse(text.substring(KEY_PREFIX.length()), DATE);
		}
		catch (RuntimeException e)
		{
			return "Malformed session key";
		}
		// The stamp is read as UTC and compared in whole seconds. With the default 600, a key
		// stamped 12:00:00 passes from 11:50:00 through 12:10:00 server time.
		if (Math.abs(t.toEpochSecond(ZoneOffset.UTC) - nowMs / 1000) > KEY_SKEW_SECONDS)
			return "Device clock is too far from the server's clock";
		return null;
	}

	private JSONObject OpenSession(Req r)
	{
		String bad = CheckKey(r.p.get("Key"), System.currentTimeMillis());
		if (bad != null)
			throw new Fail(bad, ERR_SYNC);
		String udid = r.Str("UDID").trim();
		if (udid.isEmpty())
			throw new Fail("Missing UDID", ERR_PARAM);
		Session s = new Session();
		byte[] id = new byte[16];
		random.nextBytes(id);
		// 16 random bytes printed as 32 zero-padded lowercase hex digits, so every id has the same
		// length.
		s.id = String.format("%032x", new java.math.BigInteger(1, id));
		s.udid = udid;
		s.deviceOS = r.Str("DeviceOS");
		// The clamp keeps the offset within the -18..18 hours that ZoneOffset.ofHours accepts, so
		// Date cannot fail for this session. A sent 5.5 is truncated to 5.
		s.hoursDiff = Math.max(-18, Math.min(18, r.Int("HoursDiffFromUTC", 0)));
		s.state = 3;
		s.openedAt = s.lastSeen = System.currentTimeMillis();
		sessions.put(s.id, s);
		// Setting r.session lets Handle stamp lastSeen and lets UserOrNull find a user already
		// bound to this UDID, so a returning device gets its User in the reply.
		r.session = s;

		JSONObject d = new JSONObject().put("SessionId", s.id).put("GlobalParametersVersion", globalVersion)
			.put("ApplicationSettings", appSettings).put("GlobalHapinessRating", WorldRating());
		User me = r.UserOrNull();
		if (me != null)
			d.put("User", UserJson(me));
		return d;
	}

	private JSONObject UpdateSessionState(Req r)
	{
		int state = r.Int("SessionState");
		if (state < 1 || state > 3)
			throw new Fail("Bad SessionState", ERR_PARAM);
		// Without a known session the state is only range-checked and echoed back.
		if (r.session != null)
			r.session.state = state;
		return new JSONObject().put("SessionState", state);
	}

	private JSONObject GlobalData()
	{
		return new JSONObject().put("Categories", cat.CategoriesJson()).put("Attributes", cat.attributes)
			.put("CategoriesAvailableProfiles", cat.availableProfiles).put("GlobalHapinessRating", WorldRating());
	}

	private JSONObject ReportOnSystem(Req r)
	{
		User me = r.Me();
		String type = r.Str("ReportType");
		int item = r.Int("ItemCode");
		boolean known;
		// A PostComment may name either a message or a post. Both draw codes from one counter, so
		// a single code cannot be both.
		if (type.equals("Post"))
			known = posts.containsKey(item);
		else if (type.equals("PostComment"))
			known = posts.containsKey(item) || messagesByCode.containsKey(item);
		else if (type.equals("User"))
			known = users.containsKey(item);
		else
			throw new Fail("Unknown report type " + type, ERR_PARAM);
		if (!known)
			throw new Fail("Nothing to report: item " + item + " not found", ERR_NOT_FOUND);
		// The report takes its Code from the same counter as posts and messages.
		JSONObject rep = new JSONObject().put("Code", nextObjectCode++).put("ReportType", type).put("ItemCode", item)
			.put("Details", r.Str("Details")).put("ReporterCode", me.code).put("At", System.currentTimeMillis());
		reports.add(rep);
		return new JSONObject().put("ReportCode", rep.getInt("Code"));
	}

	/////////////////////////////// pages ///////////////////////////////

	private JSONObject CreateNewPage(Req r)
	{
		User me = r.Me();
		String name = r.Str("Name").trim();
		if (name.isEmpty())
			throw new Fail("Please type a name", ERR_PARAM);
		// Uses the defaulting form of Int, so a missing code becomes 0, finds nothing and gives
		// the choose message, not a missing-parameter error.
		Catalogue.SubCategory sub = cat.subByCode.get(r.Int("SubCategoryCode", 0));
		if (sub == null)
			throw new Fail("Please choose where the new page belongs", ERR_PARAM);
		if (cat.FindPage(sub, name) != null)
			throw new Fail("This name already exists", ERR_PAGE_EXISTS);
		return Catalogue.PageJson(cat.AddPage(sub, 0, name, me.code));
	}

	private JSONArray FindPagesBySubCategory(Req r)
	{
		r.Session();
		// Here the code is required: a missing one is ERR_PARAM, an unknown one ERR_NOT_FOUND.
		Catalogue.SubCategory sub = cat.subByCode.get(r.Int("SubCategoryCode"));
		if (sub == null)
			throw new Fail("Unknown sub-category", ERR_NOT_FOUND);
		JSONArray res = new JSONArray();
		for (Catalogue.Page p : sub.pages)
			res.put(Catalogue.PageJson(p));
		return res;
	}

	/////////////////////////////// ratings ///////////////////////////////

	static double Round1(double v)
	{
		// Rounds half up to one decimal: 7.25 gives 7.3 and 7.24 gives 7.2.
		return Math.round(v * 10) / 10.0;
	}

	/** Overall rating: the mean of the rated life areas (0 when none is rated). */
	double Overall(User u)
	{
		// Only catalogue categories with a rate above 0 count. For example, rates 8 and 5 with a
		// third category unrated give 6.5.
		double sum = 0;
		int n = 0;
		for (Catalogue.Category c : cat.categories)
		{
			int rate = u.catRates.getOrDefault(c.code, 0);
			if (rate > 0)
			{
				sum += rate;
				n++;
			}
		}
		return n == 0 ? 0 : Round1(sum / n);
	}

	double WorldRating()
	{
		double sum = 0;
		int n = 0;
		// Averages each user's already rounded overall rating and skips users without one. For
		// example, 6.5 and 7.3 give 6.9.
		for (User u : users.values())
		{
			double o = Overall(u);
			if (o > 0)
			{
				sum += o;
				n++;
			}
		}
		return n == 0 ? 0 : Round1(sum / n);
	}

	/** The user's rating of a component (component rule), or the overall rating with no component. */
	double RatingFor(User u, int catCode, int subCode, int pageCode)
	{
		// The most specific positive code wins, so with a page code the other two are ignored. An
		// unrated component gives 0, which callers treat as no rating.
		if (pageCode > 0)
			return u.pageRates.getOrDefault(pageCode, 0);
		if (subCode > 0)
			return u.subRates.getOrDefault(subCode, 0);
		if (catCode > 0)
			return u.catRates.getOrDefault(catCode, 0);
		return Overall(u);
	}

	/**
	 * Any type other than these three, including an empty one, gives 0.
	 */
	double RatingOfItem(User u, String type, int code)
	{
		if ("Page".equals(type))
			return RatingFor(u, 0, 0, code);
		if ("SubCategory".equals(type))
			return RatingFor(u, 0, code, 0);
		if ("Category".equals(type))
			return RatingFor(u, code, 0, 0);
		return 0;
	}

	/** My molecule: an unrated category or sub-category comes without its rate (a null put leaves the key out), an unrated page not at all. */
	JSONArray Molecule(User u)
	{
		JSONArray res = new JSONArray();
		for (Catalogue.Category c : cat.categories)
		{
			JSONArray subs = new JSONArray();
			for (Catalogue.SubCategory s : c.subs)
			{
				JSONArray pages = new JSONArray();
				for (Catalogue.Page p : s.pages)
				{
					// Every category and sub-category appears, but a page only when rated.
					// PagesCount still counts all pages, so it can exceed the length of Pages.
					int rate = u.pageRates.getOrDefault(p.code, 0);
					if (rate > 0)
						pages.put(new JSONObject().put("Code", p.code).put("Name", p.name).put("Type", "Entity-Page").put("PageRate", rate));
				}
				subs.put(new JSONObject().put("Code", s.code).put("Name", s.name).put("Type", "Entity-SubCategory").put("CategoryCode", c.code)
					.put("SubCategoryRate", u.subRates.get(s.code)).put("PagesCount", s.pages.size()).put("Pages", pages));
			}
			res.put(new JSONObject().put("Code", c.code).put("Name", c.name).put("Type", "Entity-Category").put("Color", c.color)
				.put("CategoryRate", u.catRates.get(c.code)).put("SubCategories", subs));
		}
		return res;
	}

	/** Users other than me whose profile satisfies every "Key = FilterValue" criterion. */
	private List<User> Crowd(List<String[]> criteria, User me)
	{
		// With no criteria every user except me is returned. With me null, nobody is skipped.
		List<User> res = new ArrayList<>();
		for (User u : users.values())
		{
			if (me != null && u.code == me.code)
				continue;
			boolean ok = true;
			for (String[] kv : criteria)
				ok = ok && cat.ProfileMatches(u.profile, kv[0], kv[1]);
			if (ok)
				res.add(u);
		}
		return res;
	}

	private JSONObject CalculateDetailedRating(Req r)
	{
		r.Session();
		User me = r.UserOrNull();
		int c = r.Int("CategoryCode", 0), s = r.Int("SubCategoryCode", 0), pg = r.Int("PageCode", 0);
		List<Double> ratings = new ArrayList<>();
		// Only crowd members with a rating above 0 for the chosen component enter the statistics.
		for (User u : Crowd(Catalogue.Pairs(r.Str("UserAttributes")), me))
		{
			double v = RatingFor(u, c, s, pg);
			if (v > 0)
				ratings.add(v);
		}
		// An empty crowd, or one where nobody rated the component, fails with ERR_NO_RATING
		// instead of returning zeros.
		if (ratings.isEmpty())
			throw new Fail("No rating for this group yet", ERR_NO_RATING);
		double mine = me == null ? 0 : RatingFor(me, c, s, pg);
		double sum = 0;
		int happier = 0;
		int[] levels = new int[10];
		for (double v : ratings)
		{
			sum += v;
			// Only strictly higher ratings count as happier.
			if (v > mine)
				happier++;
			// Each rating is rounded to a whole level, clamped into 1..10 and counted in slot
			// level-1: 7.5 goes to level 8, slot 7.
			levels[Math.max(1, Math.min(10, (int) Math.round(v))) - 1]++;
		}
		JSONArray lv = new JSONArray();
		// Each percentage is rounded on its own, so the ten need not add up to 100. Three users at
		// levels 1, 2 and 3 give 33 each, 99 in all.
		for (int n : levels)
			lv.put(new JSONObject().put("UsersPercentForLevel", Math.round(100.0 * n / ratings.size())));
		// Without my own rating for the component, the happier share is -1.
		return new JSONObject().put("HapinessRating", Round1(sum / ratings.size()))
			.put("UsersHappierThanMe_Percent", mine > 0 ? Math.round(100.0 * happier / ratings.size()) : -1)
			.put("UsersHappinessLevels", lv).put("UsersNumber", ratings.size());
	}

	private JSONArray CompareCategoriesRatings(Req r)
	{
		r.Session();
		User me = r.UserOrNull();
		JSONArray res = new JSONArray();
		// For each category-rate pair, gives the share of other users whose positive rate is
		// higher, or 0 when nobody else rated it. For example, 6 against others' 4, 7 and 9 gives
		// 67. One unknown category fails the whole request.
		for (String[] kv : Catalogue.Pairs(r.Str("CategoriesRating")))
		{
			Catalogue.Category c = cat.catByCode.get(ParseInt(kv[0]));
			if (c == null)
				throw new Fail("Unknown category " + kv[0], ERR_PARAM);
			int given = ParseInt(kv[1]);
			int n = 0, higher = 0;
			for (User u : users.values())
			{
				int rate = u.catRates.getOrDefault(c.code, 0);
				if ((me != null && u.code == me.code) || rate <= 0)
					continue;
				n++;
				if (rate > given)
					higher++;
			}
			res.put(new JSONObject().put("CategoryCode", c.code).put("CategoryName", c.name)
				.put("PercentOfHappierUsers", n == 0 ? 0 : Math.round(100.0 * higher / n)));
		}
		return res;
	}

	/**
	 * Same truncating parse as Req.Int, for values split out of list parameters: "3.9" gives 3.
	 */
	private static int ParseInt(String s)
	{
		try
		{
			return (int) Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new Fail("Bad number: " + s, ERR_PARAM);
		}
	}

	private JSONArray UpdateUserHappinessRating(Req r)
	{
		User me = r.Me();
		int c = r.Int("CategoryCode", 0), s = r.Int("SubCategoryCode", 0), pg = r.Int("PageCode", 0);
		int rate = r.Int("HappinessRate");
		if (rate < 0 || rate > 10)
			throw new Fail("The rating must be between 0 and 10", ERR_PARAM);
		// Exactly one code must be positive, and zero or negative codes count as absent.
		if ((c > 0 ? 1 : 0) + (s > 0 ? 1 : 0) + (pg > 0 ? 1 : 0) != 1)
			throw new Fail("Exactly one of CategoryCode, SubCategoryCode, PageCode is expected", ERR_PARAM);
		Map<Integer, Integer> into = c > 0 ? me.catRates : s > 0 ? me.subRates : me.pageRates;
		// Only one code is positive, so the maximum picks it.
		int code = Math.max(c, Math.max(s, pg));
		boolean known = c > 0 ? cat.catByCode.containsKey(c) : s > 0 ? cat.subByCode.containsKey(s) : cat.pageByCode.containsKey(pg);
		if (!known)
			throw new Fail("Unknown item " + code, ERR_NOT_FOUND);
		// A rate of 0 deletes the entry, which every reader treats the same as unrated.
		if (rate == 0)
			into.remove(code);
		else
			into.put(code, rate);
		// Replies with the whole updated molecule, not just the changed item.
		return Molecule(me);
	}

	/** Adds a "rating changed" message to my groups whose topic is the re-rated item. */
	private JSONObject NotifyRatingUpdate(Req r)
	{
		User me = r.Me();
		int added = 0;
		// Entries are split on '||', each being type;code;old;new. An entry without exactly four
		// fields is skipped, as is an unknown item or an unchanged rate.
		for (String entry : r.Str("HappinessRatingUpdates").split("\\|\\|"))
		{
			String[] f = entry.trim().split(";");
			if (f.length != 4)
				continue;
			String type = Catalogue.ItemType(f[0].trim());
			int code = ParseInt(f[1]), oldRate = ParseInt(f[2]), newRate = ParseInt(f[3]);
			String name = cat.ItemName(type, code);
			if (name == null || oldRate == newRate)
				continue;
			for (Post p : posts.values())
			{
				if (p.chat || p.closed || !type.equals(p.topicType) || p.topicCode != code || !IsContributor(p, me.code))
					continue;
				// The text packs item type, code, item name, my code, my nick, old and new rate,
				// joined by '||'.
				AddMessage(p, me, 4, String.join("||", type, String.valueOf(code), name, String.valueOf(me.code), me.nick,
					String.valueOf(oldRate), String.valueOf(newRate)), System.currentTimeMillis());
				added++;
			}
		}
		return new JSONObject().put("MessagesAdded", added);
	}

	/**
	 * What-if: the users closest to the given profile (all of the changed attributes if anyone
	 * has them, else as many as possible, then the most shared other attributes), averaged.
	 */
	private JSONArray SimulateUserMolecule(Req r)
	{
		User me = r.Me();
		// UserCode picks the profile the sent one is compared against. An unknown code falls back
		// to me.
		User base = users.getOrDefault(r.Int("UserCode", me.code), me);
		Map<String, String> profile = cat.ParseProfile(r.Str("UserAttributes"));
		List<String> changed = new ArrayList<>(), same = new ArrayList<>();
		// A sent attribute counts as changed when its value differs, ignoring case, from the base
		// user's, including an attribute the base user lacks.
		for (Map.Entry<String, String> e : profile.entrySet())
			(e.getValue().equalsIgnoreCase(base.profile.getOrDefault(e.getKey(), "")) ? same : changed).add(e.getKey());

		Map<User, Integer> changedScore = new HashMap<>(), sameScore = new HashMap<>();
		int best = 0;
		for (User u : users.values())
		{
			if (u.code == base.code || u.code == me.code)
				continue;
			changedScore.put(u, Shared(profile, u, changed));
			sameScore.put(u, Shared(profile, u, same));
			// best is the largest number of changed attributes that any single user shares.
			best = Math.max(best, changedScore.get(u));
		}
		List<User> picked = new ArrayList<>();
		// Picks only users who reach best. When best is 0 they must share at least one unchanged
		// attribute. If someone shares two changed attributes, anyone sharing one is dropped,
		// however many unchanged ones they share.
		for (User u : changedScore.keySet())
			if (changedScore.get(u) == best && (best > 0 || sameScore.get(u) > 0))
				picked.add(u);
		// Sorts by most shared unchanged attributes, then by lower code, and keeps at most five.
		picked.sort(Comparator.comparing((User u) -> -sameScore.get(u)).thenComparing(u -> u.code));
		if (picked.size() > 5)
			picked = picked.subList(0, 5);

		JSONArray res = new JSONArray();
		for (Catalogue.Category c : cat.categories)
		{
			double sum = 0;
			int n = 0;
			for (User u : picked)
			{
				int rate = u.catRates.getOrDefault(c.code, 0);
				if (rate > 0)
				{
					sum += rate;
					n++;
				}
			}
			// Each category is the rounded mean of the picked users' positive rates, or 0 when
			// none rated it. If nobody is picked, every category is 0.
			res.put(new JSONObject().put("Code", c.code).put("Name", c.name).put("Type", "Entity-Category")
				.put("CategoryRate", n == 0 ? 0 : (int) Math.round(sum / n)));
		}
		double sum = 0;
		int n = 0;
		for (User u : picked)
		{
			double o = Overall(u);
			if (o > 0)
			{
				sum += o;
				n++;
			}
		}
		// The mean overall rating of the picked users goes out as the HapinessRating extra item,
		// or -1 when none of them has one.
		r.extraRating = n == 0 ? -1.0 : Round1(sum / n);
		return res;
	}

	private int Shared(Map<String, String> profile, User u, List<String> keys)
	{
		int n = 0;
		for (String key : keys)
		{
			// A key whose value the catalogue cannot resolve adds nothing. Otherwise the user's
			// profile is matched against the entry's filter value.
			JSONObject entry = cat.ValueEntry(key, profile.get(key));
			if (entry != null && cat.ProfileMatches(u.profile, key, Catalogue.FilterOf(entry)))
				n++;
		}
		return n;
	}

	/////////////////////////////// users ///////////////////////////////

	JSONObject UserJson(User u)
	{
		JSONArray settings = new JSONArray();
		for (Map.Entry<String, String> e : u.settings.entrySet())
			settings.put(new JSONObject().put("Key", e.getKey()).put("Value", e.getValue()));
		// HappinessRate is recomputed from the rates on every call.
		return new JSONObject().put("Code", u.code).put("NickName", u.nick).put("HappinessRate", Overall(u))
			.put("UserAttributes", cat.ProfileJson(u.profile)).put("UserSettings", settings)
			.put("UserLogin", u.login).put("UserPassword", u.password).put("PIN", u.pin);
	}

	/**
	 * Accepts only the two notification keys with On or Off in any case, and stores exactly On or
	 * Off. A bad pair fails after the pairs before it were already applied.
	 */
	private void ApplySettings(User u, String text)
	{
		for (String[] kv : Catalogue.Pairs(text))
		{
			if (!kv[0].equals("Notify_PostsMessages") && !kv[0].equals("Notify_Invitations"))
				throw new Fail("Unknown setting " + kv[0], ERR_PARAM);
			if (!kv[1].equalsIgnoreCase("On") && !kv[1].equalsIgnoreCase("Off"))
				throw new Fail("A setting is On or Off", ERR_PARAM);
			u.settings.put(kv[0], kv[1].equalsIgnoreCase("On") ? "On" : "Off");
		}
	}

	private JSONObject CreateNewUser(Req r)
	{
		// Needs a session but not a user. A device already bound to someone is rebound to the new
		// user.
		Session s = r.Session();
		Map<String, String> profile = cat.ParseProfile(r.Str("UserAttributes"));
		Map<Integer, Integer> rates = new HashMap<>();
		for (String[] kv : Catalogue.Pairs(r.Str("CategoriesRating")))
		{
			int code = ParseInt(kv[0]), rate = ParseInt(kv[1]);
			// Rates of 0 pass the check but are not stored. A bad pair fails the request before
			// any user exists.
			if (!cat.catByCode.containsKey(code) || rate < 0 || rate > 10)
				throw new Fail("Bad category rating " + kv[0] + " = " + kv[1], ERR_PARAM);
			if (rate > 0)
				rates.put(code, rate);
		}
		String nick = r.Str("NickName").trim();
		if (nick.length() > 30)
			throw new Fail("The alias is too long", ERR_PARAM);
		// The user enters users here, before the settings are checked. A bad UserSettings
		// therefore fails after the user exists but before the device is bound.
		User u = NewUser(0, System.currentTimeMillis());
		u.nick = nick;
		u.profile = profile;
		u.catRates.putAll(rates);
		ApplySettings(u, r.Str("UserSettings"));
		devices.put(s.udid, u.code);
		return new JSONObject().put("User", UserJson(u));
	}

	private JSONObject UpdateUser(Req r)
	{
		User me = r.Me();
		boolean any = false;
		// Only fields sent as parameters change, checked in this order. A failure in a later field
		// leaves earlier ones changed, and a request with none of them fails.
		if (r.Has("NickName"))
		{
			String nick = r.Str("NickName").trim();
			if (nick.length() > 30)
				throw new Fail("The alias is too long", ERR_PARAM);
			me.nick = nick;
			any = true;
		}
		if (r.Has("UserAttributes"))
		{
			me.profile = cat.ParseProfile(r.Str("UserAttributes"));
			any = true;
		}
		if (r.Has("UserSettings"))
		{
			ApplySettings(me, r.Str("UserSettings"));
			any = true;
		}
		if (r.Has("PIN"))
		{
			String pin = r.Str("PIN").trim();
			// A blank value clears the PIN. Otherwise it must be exactly four characters, which
			// need not be digits.
			if (pin.length() != 0 && pin.length() != 4)
				throw new Fail("The PIN has 4 characters", ERR_PARAM);
			me.pin = pin;
			any = true;
		}
		if (r.Has("UserLogin"))
		{
			String login = r.Str("UserLogin").trim();
			if (!login.isEmpty() && !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new Fail("Please type a valid e-mail address", ERR_PARAM);
			for (User u : users.values())
				if (u != me && !login.isEmpty() && u.login.equalsIgnoreCase(login))
					throw new Fail("This e-mail is already registered", ERR_TAKEN);
			me.login = login;
			any = true;
		}
		if (r.Has("UserPassword"))
		{
			String password = r.Str("UserPassword");
			if (password.isEmpty())
				throw new Fail("Please type a password", ERR_PARAM);
			me.password = password;
			any = true;
		}
		if (!any)
			throw new Fail("Nothing to update", ERR_PARAM);
		return new JSONObject().put("User", UserJson(me));
	}

	private JSONObject ForgotPIN(Req r)
	{
		User me = r.Me();
		if (me.login.isEmpty())
			throw new Fail("No e-mail address is registered for this user", ERR_PARAM);
		if (me.pin.isEmpty())
			throw new Fail("No PIN is set", ERR_PARAM);
		// The mail is only queued in outbox and its subject logged to stderr.
		JSONObject mail = new JSONObject().put("To", me.login).put("Subject", "Your PIN").put("Body", "Your PIN is " + me.pin)
			.put("At", System.currentTimeMillis());
		outbox.add(mail);
		System.err.println("mail to " + me.login + ": " + mail.getString("Subject"));
		return new JSONObject().put("SentTo", me.login);
	}

	private JSONArray GetUserMolecule(Req r)
	{
		r.Session();
		int code = r.Int("UserCode", 0);
		// An absent or 0 UserCode means my own molecule, which needs a bound user. A positive code
		// works without one.
		User u = code > 0 ? users.get(code) : r.Me();
		if (u == null)
			throw new Fail("User not found", ERR_NOT_FOUND);
		return Molecule(u);
	}

	private JSONObject MakeUserLogin(Req r)
	{
		Session s = r.Session();
		String login = r.Str("UserLogin").trim(), password = r.Str("UserPassword");
		for (User u : users.values())
		{
			// The login matches ignoring case and the password exactly, and a blank login never
			// matches. The first match in users order is bound to this device.
			if (!login.isEmpty() && u.login.equalsIgnoreCase(login) && u.password.equals(password))
			{
				devices.put(s.udid, u.code);
				return new JSONObject().put("User", UserJson(u));
			}
		}
		throw new Fail("Wrong e-mail or password", ERR_LOGIN);
	}

	private JSONObject MakeUserLogout(Req r)
	{
		User me = r.Me();
		// Unbinds the device, so every session with this UDID loses the user, while the sessions
		// stay open.
		devices.remove(r.session.udid);
		return new JSONObject().put("UserCode", me.code);
	}

	private JSONObject UpdatePushToken(Req r)
	{
		User me = r.Me();
		String token = r.Str("DeviceToken").trim();
		if (token.isEmpty())
			throw new Fail("Missing DeviceToken", ERR_PARAM);
		me.pushToken = token;
		return new JSONObject().put("DeviceToken", token);
	}

	/////////////////////////////// posts ///////////////////////////////

	static boolean IsMember(Post p, int user)
	{
		return p.members.contains(user);
	}

	/**
	 * Manager or member. Followers are not contributors, so they cannot write.
	 */
	static boolean IsContributor(Post p, int user)
	{
		return p.manager == user || p.members.contains(user);
	}

	/**
	 * The manager always comes first, then members, then followers.
	 */
	static List<Integer> Participants(Post p)
	{
		List<Integer> res = new ArrayList<>();
		res.add(p.manager);
		res.addAll(p.members);
		res.addAll(p.followers);
		return res;
	}

	static int LastCode(Post p)
	{
		return p.messages.isEmpty() ? 0 : p.messages.get(p.messages.size() - 1).code;
	}

	/**
	 * Codes come from the growing shared counter, so a later message always has a higher code,
	 * which the lastRead comparisons rely on. The sender's own read mark moves to the new message.
	 * In a chat, any new message shows it again to whoever had hidden it.
	 */
	private Message AddMessage(Post p, User sender, int type, String text, long at)
	{
		Message m = new Message();
		m.code = nextObjectCode++;
		m.postCode = p.code;
		m.userCode = sender.code;
		m.nick = sender.nick;
		m.type = type;
		m.text = text;
		m.at = at;
		p.messages.add(m);
		messagesByCode.put(m.code, m);
		p.lastRead.put(sender.code, m.code);
		if (p.chat)
			p.hiddenFor.clear();
		return m;
	}

	/**
	 * PostCode is required, and a closed post counts as not found.
	 */
	private Post FindPost(Req r)
	{
		Post p = posts.get(r.Int("PostCode"));
		if (p == null || p.closed)
			throw new Fail(POST_GONE, ERR_NOT_FOUND);
		return p;
	}

	/** Every "Key = FilterValue" of the post's audience is satisfied by the user's profile. */
	boolean AudienceMatches(Post p, User u)
	{
		for (String[] kv : Catalogue.Pairs(p.target))
			if (!cat.ProfileMatches(u.profile, kv[0], kv[1]))
				return false;
		return true;
	}

	int Available(Post p)
	{
		// maxMembers includes the manager: with the default 6 and two members, 3 places remain.
		// The result never drops below 0.
		return Math.max(0, p.maxMembers - 1 - p.members.size());
	}

	private JSONObject Participant(User u, Post p)
	{
		return new JSONObject().put("Code", u.code).put("NickName", u.nick).put("Status", IsContributor(p, u.code) ? 1 : 0)
			.put("UserAttributes", cat.ProfileJson(u.profile)).put("HappinessRate", Overall(u))
			.put("HappinessRateForCurrentPostCategory", RatingOfItem(u, p.topicType, p.topicCode));
	}

	private String Date(long ms, int hours)
	{
		// Shifts epoch milliseconds by the session's whole-hour offset. floorDiv keeps times
		// before 1970 on the right second.
		return LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.ofHours(hours)).format(DATE);
	}

	JSONObject MessageJson(Message m, Post p, int hours)
	{
		User sender = users.get(m.userCode);
		// Join and leave messages show the nick stored when they were written; all other types
		// show the sender's current nick.
		String nick = m.type == 2 || m.type == 3 ? m.nick : sender.nick;
		return new JSONObject().put("Code", m.code).put("PostCode", m.postCode).put("UserCode", m.userCode).put("NickName", nick)
			.put("MessageText", m.text).put("MessageType", m.type).put("CreatedOnAsString", Date(m.at, hours))
			.put("Status", IsContributor(p, m.userCode) ? 1 : 0);
	}

	/** The post record as the given user sees it; full adds Messages (newest first). */
	JSONObject PostJson(Post p, User me, boolean full, int hours)
	{
		User manager = users.get(p.manager);
		int myCode = me == null ? -1 : me.code;
		JSONObject o = new JSONObject().put("Code", p.code).put("PostType", p.chat ? "Chat" : "Post")
			.put("UserCode", manager.code).put("UserNickName", manager.nick.trim().isEmpty() ? "." : manager.nick)
			.put("CreatedOnAsString", Date(p.createdAt, hours)).put("TargetAttributes", p.target)
			.put("CurrentMembersNumber", 1 + p.members.size()).put("MaxMembersNumber", p.maxMembers)
			.put("AvailableMembersNumber", Available(p)).put("LikesNumber", p.likes.size());
		if (p.chat)
		{
			int other = myCode == p.manager && !p.members.isEmpty() ? p.members.get(0) : p.manager;
			String name = users.get(other).nick.trim().isEmpty() ? "Anonymous" : users.get(other).nick;
			o.put("Name", name).put("PostText", name).put("ValidForCurrentUser", 0);
		}
		else
		{
			o.put("Name", p.name).put("PostText", p.text).put("ValidForCurrentUser", me != null && AudienceMatches(p, me) ? 1 : 0);
		}
		// Topic fields are blanked when the item is not in the catalogue. TargetSubCategoryCode is
		// the parent sub-category only for a page topic, and -1 otherwise.
		String item = cat.ItemName(p.topicType, p.topicCode);
		o.put("TargetHapinessRateType", item == null ? "" : p.topicType).put("TargetHapinessRateItemCode", item == null ? 0 : p.topicCode)
			.put("TargetHapinessRateItemName", item == null ? "" : item)
			.put("TargetSubCategoryCode", "Page".equals(p.topicType) && item != null ? cat.pageByCode.get(p.topicCode).parent.code : -1);

		int total = 0, unread = 0;
		// A non-participant gets MAX_VALUE as read mark, so nothing is unread for them. A
		// participant without an entry has read nothing yet.
		int lastRead = Participants(p).contains(myCode) ? p.lastRead.getOrDefault(myCode, 0) : Integer.MAX_VALUE;
		for (Message m : p.messages)
		{
			// The total counts only type 1 messages, while unread counts messages of every type
			// written by others.
			if (m.type == 1)
				total++;
			if (m.code > lastRead && m.userCode != myCode)
				unread++;
		}
		o.put("Messages_TotalMessagesNumber", total).put("Messages_UnreadMessagesNumber", unread);
		if (!p.messages.isEmpty())
		{
			Message last = p.messages.get(p.messages.size() - 1);
			JSONObject lj = MessageJson(last, p, hours);
			o.put("Messages_LastMessageText", last.text).put("Messages_LastMessageType", last.type)
				.put("Messages_LastMessageSender", lj.getString("NickName")).put("Messages_LastMessageSenderCode", last.userCode)
				.put("Messages_LastMessageDateAsString", lj.getString("CreatedOnAsString"));
		}
		else
		{
			o.put("Messages_LastMessageText", "").put("Messages_LastMessageType", 0).put("Messages_LastMessageSender", "")
				.put("Messages_LastMessageSenderCode", 0).put("Messages_LastMessageDateAsString", "");
		}
		// Manager or member shows as Member and a follower as Follower. Anyone else gets an empty
		// string.
		o.put("CurrentUser_MemberType", IsContributor(p, myCode) ? "Member" : p.followers.contains(myCode) ? "Follower" : "");

		o.put("GroupManager", Participant(manager, p));
		JSONArray members = new JSONArray();
		for (int code : p.members)
		{
			User u = users.get(code);
			members.put(new JSONObject().put("User", Participant(u, p)).put("NickName", u.nick).put("Color", "UserIcon" + u.code));
		}
		o.put("GroupMembers", members);
		JSONArray followers = new JSONArray();
		for (int code : p.followers)
			followers.put(new JSONObject().put("User", new JSONObject().put("Code", code).put("NickName", users.get(code).nick)));
		o.put("GroupFollowers", followers);
		if (full)
		{
			JSONArray msgs = new JSONArray();
			// Lists messages newest first, the reverse of storage order.
			for (int i = p.messages.size() - 1; i >= 0; i--)
				msgs.put(MessageJson(p.messages.get(i), p, hours));
			o.put("Messages", msgs);
		}
		return o;
	}

	private boolean Visible(Post p, int user)
	{
		return !p.closed && Participants(p).contains(user) && !p.hiddenFor.contains(user);
	}

	private JSONArray FindMyPosts(Req r)
	{
		User me = r.Me();
		List<Post> mine = new ArrayList<>();
		for (Post p : posts.values())
			if (Visible(p, me.code))
				mine.add(p);
		// Orders by latest activity first: the last message time, or the creation time for a post
		// without messages.
		mine.sort(Comparator.comparing((Post p) -> -(p.messages.isEmpty() ? p.createdAt : p.messages.get(p.messages.size() - 1).at)));
		JSONArray res = new JSONArray();
		for (Post p : mine)
			res.put(PostJson(p, me, r.Int("FullPostDetails", 0) == 1, r.Hours()));
		return res;
	}

	private JSONObject FindPostByCode(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		// MarkAllMessages=1 moves my read mark to the last message before the reply is built, so
		// the reply shows 0 unread. It does nothing for a non-participant.
		if (r.Int("MarkAllMessages", 0) == 1 && Participants(p).contains(me.code))
			p.lastRead.put(me.code, LastCode(p));
		return PostJson(p, me, r.Int("FullPostDetails", 0) == 1, r.Hours());
	}

	private JSONArray FindPostsByCodes(Req r)
	{
		User me = r.Me();
		JSONArray res = new JSONArray();
		for (String c : r.Str("PostsCodes").split(","))
		{
			if (c.trim().isEmpty())
				continue;
			int code;
			try
			{
				code = Integer.parseInt(c.trim());
			}
			catch (NumberFormatException e)
			{
				throw new Fail("Bad post code " + c, ERR_PARAM);
			}
			Post p = posts.get(code);
			// An unknown or closed code still yields an entry holding only Code, so the reply has
			// one entry per code, in request order.
			res.put(p == null || p.closed ? new JSONObject().put("Code", code) : PostJson(p, me, r.Int("FullPostDetails", 0) == 1, r.Hours()));
		}
		return res;
	}

	private List<Post> GroupsNewestFirst()
	{
		List<Post> res = new ArrayList<>();
		for (Post p : posts.values())
			if (!p.chat && !p.closed)
				res.add(p);
		// Ties in creation time go to the higher code, which matters for seeded posts created in
		// the same millisecond.
		res.sort(Comparator.comparing((Post p) -> -p.createdAt).thenComparing(p -> -p.code));
		return res;
	}

	/** Invitations: groups I may join whose audience matches me, not mine, not joined, declined or accepted. */
	private JSONArray Invitations(User me)
	{
		JSONArray res = new JSONArray();
		for (Post p : GroupsNewestFirst())
		{
			// A viewed group is no longer offered, and neither is a full one.
			if (Participants(p).contains(me.code) || p.declined.contains(me.code) || p.viewed.contains(me.code) || Available(p) <= 0)
				continue;
			// Caps the reply at 100 codes, newest groups first.
			if (AudienceMatches(p, me) && res.length() < 100)
				res.put(p.code);
		}
		return res;
	}

	/**
	 * Groups about the component whose crowd matches the criteria: a criterion is met by the
	 * group's audience when it names that attribute, else by its manager's profile. For people
	 * like me the criteria are the group's audience against my profile.
	 */
	private JSONArray ExplorePosts(Req r, boolean likeMe)
	{
		r.Session();
		// Only the people-like-me search requires a registered user.
		User me = likeMe ? r.Me() : r.UserOrNull();
		int c = r.Int("CategoryCode", 0), s = r.Int("SubCategoryCode", 0), pg = r.Int("PageCode", 0);
		List<String[]> criteria = Catalogue.Pairs(r.Str("AttributesList"));
		JSONArray res = new JSONArray();
		for (Post p : GroupsNewestFirst())
		{
			// A topic the catalogue does not know reaches Within with a null type.
			if (!cat.Within(cat.ItemName(p.topicType, p.topicCode) == null ? null : p.topicType, p.topicCode, c, s, pg))
				continue;
			if (likeMe ? !AudienceMatches(p, me) : !CrowdMatches(p, criteria))
				continue;
			res.put(p.code);
		}
		return res;
	}

	private boolean CrowdMatches(Post p, List<String[]> criteria)
	{
		List<String[]> audience = Catalogue.Pairs(p.target);
		for (String[] kv : criteria)
		{
			String named = null;
			JSONObject attr = cat.Attribute(kv[0]);
			// If the audience names the attribute more than once, the last value wins. An
			// attribute the catalogue does not know never counts as named, so its criterion is
			// checked against the manager's profile.
			for (String[] t : audience)
				if (attr != null && attr.getString("Key").equalsIgnoreCase(t[0]))
					named = t[1];
			if (named != null ? !named.equalsIgnoreCase(kv[1]) : !cat.ProfileMatches(users.get(p.manager).profile, kv[0], kv[1]))
				return false;
		}
		return true;
	}

	private JSONObject CreateNewPost(Req r)
	{
		User me = r.Me();
		String text = r.Str("PostText").trim();
		if (text.isEmpty())
			throw new Fail("Please write something to start the conversation", ERR_PARAM);
		String target = r.Str("TargetAttributes").trim();
		// Audience keys must be catalogue attributes, with Companions as the only exception.
		// Values are not checked.
		for (String[] kv : Catalogue.Pairs(target))
			if (cat.Attribute(kv[0]) == null && !kv[0].equals("Companions"))
				throw new Fail("Unknown attribute in the audience: " + kv[0], ERR_PARAM);
		String type = "";
		int code = r.Int("TargetHapinessRateItemCode", 0);
		// Without a positive topic code the post has no topic. The type may carry an Entity-
		// prefix, which is stripped.
		if (code > 0)
		{
			type = Catalogue.ItemType(r.Str("TargetHapinessRateType").replace("Entity-", ""));
			if (type == null || cat.ItemName(type, code) == null)
				throw new Fail("Unknown topic " + r.Str("TargetHapinessRateType") + " " + code, ERR_PARAM);
		}
		Post p = new Post();
		p.code = nextObjectCode++;
		p.manager = me.code;
		p.text = text;
		p.target = target;
		p.topicType = code > 0 ? type : "";
		p.topicCode = Math.max(0, code);
		// New groups start with no members and the default maximum. The name stays blank until
		// UpdatePostName.
		p.maxMembers = defaultMaxMembers;
		p.createdAt = System.currentTimeMillis();
		posts.put(p.code, p);
		return PostJson(p, me, false, r.Hours());
	}

	private JSONObject CreateNewChat(Req r)
	{
		User me = r.Me();
		User other = users.get(r.Int("TargetUserCode"));
		if (other == null)
			throw new Fail("User not found", ERR_NOT_FOUND);
		if (other.code == me.code)
			throw new Fail("You cannot start a chat with yourself", ERR_NOT_ALLOWED);
		// An open chat holding both of us is reused and unhidden for me, rather than a second one
		// being created.
		for (Post p : posts.values())
		{
			if (p.chat && !p.closed && Participants(p).contains(me.code) && Participants(p).contains(other.code))
			{
				p.hiddenFor.remove(me.code);
				return PostJson(p, me, true, r.Hours());
			}
		}
		Post p = new Post();
		p.code = nextObjectCode++;
		p.chat = true;
		p.manager = me.code;
		p.members.add(other.code);
		p.maxMembers = 2;
		p.createdAt = System.currentTimeMillis();
		posts.put(p.code, p);
		return PostJson(p, me, true, r.Hours());
	}

	private JSONObject AddPostMessage(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		String text = r.Str("Message").trim();
		if (text.isEmpty())
			throw new Fail("The message is empty", ERR_PARAM);
		// Only the manager and members may write. A follower gets ERR_NOT_ALLOWED, and only after
		// the empty-text check.
		if (!IsContributor(p, me.code))
			throw new Fail("Join the group to write in it", ERR_NOT_ALLOWED);
		Message m = AddMessage(p, me, 1, text, System.currentTimeMillis());
		return new JSONObject().put("PostCode", p.code).put("Code", m.code).put("MessageType", 1)
			.put("CreatedOnAsString", Date(m.at, r.Hours()));
	}

	private JSONObject DeclinePost(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		p.declined.add(me.code);
		return new JSONObject().put("PostCode", p.code);
	}

	private JSONObject MarkPostAsViewed(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		p.viewed.add(me.code);
		return new JSONObject().put("PostCode", p.code);
	}

	private JSONObject Like(Req r, boolean like)
	{
		User me = r.Me();
		Post p = FindPost(r);
		// Likes are a set of user codes, so repeating a like or an unlike changes nothing.
		if (like)
			p.likes.add(me.code);
		else
			p.likes.remove(me.code);
		return new JSONObject().put("PostCode", p.code).put("LikesNumber", p.likes.size());
	}

	private JSONObject RegisterPostFollower(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		if (p.chat)
			throw new Fail("This is a private chat", ERR_NOT_ALLOWED);
		if (!IsContributor(p, me.code) && !p.followers.contains(me.code))
		{
			p.followers.add(me.code);
			p.lastRead.put(me.code, LastCode(p));
		}
		return PostJson(p, me, true, r.Hours());
	}

	private JSONObject RegisterPostMember(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		// Joining again is not an error: a manager or member just gets the post back.
		if (IsContributor(p, me.code))
			return PostJson(p, me, true, r.Hours());
		if (p.chat)
			throw new Fail("This is a private chat", ERR_CANNOT_JOIN);
		if (Available(p) <= 0)
			throw new Fail("This group is full", ERR_CANNOT_JOIN);
		if (!AudienceMatches(p, me))
			throw new Fail("This group is for other people", ERR_CANNOT_JOIN);
		// Removes by Integer.valueOf, so the value is removed and not the element at that index. A
		// follower who joins stops following, and an earlier decline is forgotten.
		p.followers.remove(Integer.valueOf(me.code));
		p.declined.remove(me.code);
		p.members.add(me.code);
		// The join is announced as a type 2 message, which also sets my read mark to it.
		AddMessage(p, me, 2, me.nick, System.currentTimeMillis());
		return PostJson(p, me, true, r.Hours());
	}

	private JSONObject UnregisterPostMember(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		String was;
		// Checked in this order: leaving a chat only hides it, a follower just stops following,
		// and a contributor leaves with a type 3 message.
		if (p.chat && Participants(p).contains(me.code))
		{
			p.hiddenFor.add(me.code);
			was = "Chat";
		}
		else if (p.followers.remove(Integer.valueOf(me.code)))
		{
			was = "Follower";
		}
		else if (IsContributor(p, me.code))
		{
			AddMessage(p, me, 3, me.nick, System.currentTimeMillis());
			// A leaving manager hands the group to the earliest remaining member. With no member
			// left, the group closes and drops out of every list.
			if (p.manager == me.code)
			{
				if (p.members.isEmpty())
					p.closed = true;
				else
					p.manager = p.members.remove(0);
			}
			else
			{
				p.members.remove(Integer.valueOf(me.code));
			}
			was = "Member";
		}
		else
		{
			throw new Fail("You are not in this group", ERR_NOT_ALLOWED);
		}
		// Group read marks are dropped for followers and contributors alike. A chat keeps them, so
		// it still has its read position when it reappears.
		if (!p.chat)
			p.lastRead.remove(me.code);
		return new JSONObject().put("PostCode", p.code).put("Was", was);
	}

	private JSONObject DeletePostMember(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		if (p.manager != me.code || p.chat)
			throw new Fail("Only the group manager can remove participants", ERR_NOT_ALLOWED);
		int code = r.Int("UserCode");
		// Removes by value. The leave message is written in the removed user's name, and the
		// manager's read mark then moves past it.
		if (!p.members.remove(Integer.valueOf(code)))
			throw new Fail("This user is not a member of the group", ERR_NOT_FOUND);
		User u = users.get(code);
		Message m = AddMessage(p, u, 3, u.nick, System.currentTimeMillis());
		p.lastRead.remove(code);
		p.lastRead.put(me.code, m.code);
		return PostJson(p, me, true, r.Hours());
	}

	private JSONObject UpdatePostMaxMembersNumber(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		if (p.manager != me.code || p.chat)
			throw new Fail("Only the group manager can change this", ERR_NOT_ALLOWED);
		int max = r.Int("MaxMembersNumber");
		// The new maximum must hold everyone already in the group, be at least 2 and be at most
		// 10. With three members the allowed range is 4..10.
		if (max < Math.max(2, 1 + p.members.size()) || max > 10)
			throw new Fail("The number of participants must be between " + Math.max(2, 1 + p.members.size()) + " and 10", ERR_PARAM);
		p.maxMembers = max;
		return new JSONObject().put("PostCode", p.code).put("MaxMembersNumber", p.maxMembers).put("AvailableMembersNumber", Available(p));
	}

	private JSONObject UpdatePostName(Req r)
	{
		User me = r.Me();
		Post p = FindPost(r);
		if (p.chat || !IsContributor(p, me.code))
			throw new Fail("Only the group's participants can rename it", ERR_NOT_ALLOWED);
		String name = r.Str("Name").trim();
		// Any contributor may rename the group, not just the manager. A blank name is accepted,
		// and the limit is 60 characters after trimming.
		if (name.length() > 60)
			throw new Fail("The name is too long", ERR_PARAM);
		p.name = name;
		return new JSONObject().put("PostCode", p.code).put("Name", p.name);
	}
}
