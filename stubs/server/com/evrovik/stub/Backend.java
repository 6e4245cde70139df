// Part of the stand-in for the exam backend, which can't be had (see ExamServer): its state and calls.
package com.evrovik.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The exam backend's state and calls: accounts, login tokens, tests with their answer keys,
 * attempts, notifications and GCM registrations, all in memory and seeded from seed.json. Every
 * reply is worked out from the request and this state. Each call method is synchronized, so the
 * HTTP threads see one consistent state.
 */
class Backend {

    /** Login texts that login/Login.java compares word for word with the server's message. */
    static final String SIGNUP_TAKEN = "This email(%s) has been already registered. To activate your account please verify your email id";
    static final String SIGNUP_CREATED = "Your account has been created. We have sent a  verification mail on your mail id. Please click on the link in the mail to activate your account";
    /** The message Test.submitTest treats as a successful submit. */
    static final String TEST_FINISHED = "Test already finished";
    static final String BAD_TOKEN = "Your session has expired. Please login again.";

    private static final String USERS_PATH = "uploads/users/";

    static class User {
        String email, password, firstname, lastname, image;
        boolean active = true;
        List<String> exams = new ArrayList<>();
        JSONObject details = new JSONObject();

        String name() {
            return firstname + " " + lastname;
        }
    }

    static class Question {
        int type, p, n;
        /** Options (q_type 1/2), left rows and right columns (q_type 3). */
        int options, left, right;
        JSONObject text;
        String solution, video;
        /** Normalized like an answer: Integer (1, 4), List of Integer (2), List of List (3). */
        Object key;
    }

    static class Test {
        String id, name, examCode;
        boolean scheduled;
        long start, end;
        int duration;
        Integer cutOff;
        /** When the analysis comes out (seed "analysis", minutes); 0: as soon as an attempt is scored. */
        long analysisAt;
        JSONArray syllabus;
        List<String> subjects = new ArrayList<>();
        List<Integer> qcount = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
        List<String> questionSubject = new ArrayList<>();

        int total() {
            int t = 0;
            for (Question q : questions) {
                t += q.p;
            }
            return t;
        }
    }

    static class Attempt {
        String user;
        Object[] answers;
        int[] time, codes;
        int gained, lost, attemptedMarks;
        long submitted;

        int score() {
            return gained - lost;
        }
    }

    static class Notification {
        long id;
        String user;
        boolean parent, seen;
        int type;
        String message;
        long time;
        JSONObject data;
    }

    static class GcmClient {
        String sender, pkg, user;
        boolean parent;
        List<JSONObject> queue = new ArrayList<>();
    }

    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Test> tests = new LinkedHashMap<>();
    private final JSONArray exams;
    private final Map<String, String> sessions = new HashMap<>();
    /** Attempts per test id, in submission order. */
    private final Map<String, List<Attempt>> attempts = new HashMap<>();
    /** When each user first started each test (key user + "|" + test id). */
    private final Map<String, Long> started = new HashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    /** Unread badge count per user + "|" + parent flag; setCount clears it. */
    private final Map<String, Integer> badge = new HashMap<>();
    private final Map<String, GcmClient> gcm = new HashMap<>();
    /** Served files by path under /files/: profile pictures and exam images. */
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextNotificationId = 1;
    private int nextPicture = 1;

    Backend(JSONObject seed) throws JSONException {
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            User user = new User();
            user.email = u.getString("email");
            user.password = u.getString("password");
            user.firstname = u.getString("firstname");
            user.lastname = u.getString("lastname");
            user.active = u.optBoolean("active", true);
            JSONArray ex = u.getJSONArray("exams");
            for (int j = 0; j < ex.length(); j++) {
                user.exams.add(ex.getString(j));
            }
            if (!u.isNull("image")) {
                user.image = u.getString("image");
                files.put(USERS_PATH + user.image, Png.avatar(user.email));
            }
            users.put(user.email.toLowerCase(Locale.ENGLISH), user);
        }
        files.put(USERS_PATH + "default.png", Png.avatar(""));

        exams = seed.getJSONArray("exams");
        for (int i = 0; i < exams.length(); i++) {
            String code = exams.getJSONObject(i).getString("exam_code");
            files.put("exams/" + code + ".png", Png.avatar("exam" + code));
        }

        JSONObject bank = seed.getJSONObject("questions");
        JSONArray ts = seed.getJSONArray("tests");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            Test test = new Test();
            test.id = t.getString("id");
            test.name = t.getString("name");
            test.scheduled = t.has("start");
            if (test.scheduled) {
                test.start = startedAt + t.getLong("start") * 60000L;
                test.end = startedAt + t.getLong("end") * 60000L;
            }
            test.duration = t.getInt("duration");
            test.cutOff = t.isNull("cut_off") ? null : t.getInt("cut_off");
            test.analysisAt = t.has("analysis") ? startedAt + t.getLong("analysis") * 60000L : 0;
            test.syllabus = t.getJSONArray("syllabus");
            JSONArray sections = t.getJSONArray("sections");
            for (int j = 0; j < sections.length(); j++) {
                JSONObject s = sections.getJSONObject(j);
                JSONArray qs = s.getJSONArray("questions");
                test.subjects.add(s.getString("subject"));
                test.qcount.add(qs.length());
                for (int k = 0; k < qs.length(); k++) {
                    test.questions.add(question(bank.getJSONObject(qs.getString(k))));
                    test.questionSubject.add(s.getString("subject"));
                }
            }
            tests.put(test.id, test);
            attempts.put(test.id, new ArrayList<Attempt>());
        }
        for (int i = 0; i < exams.length(); i++) {
            JSONObject exam = exams.getJSONObject(i);
            JSONArray tabs = exam.getJSONArray("tabs");
            for (int j = 0; j < tabs.length(); j++) {
                for (String id : testIds(tabs.getJSONObject(j))) {
                    tests.get(id).examCode = exam.getString("exam_code");
                }
            }
        }

        JSONArray as = seed.getJSONArray("attempts");
        for (int i = 0; i < as.length(); i++) {
            JSONObject a = as.getJSONObject(i);
            Test test = tests.get(a.getString("test"));
            JSONArray answers = a.getJSONArray("answers");
            Object[] raw = new Object[test.questions.size()];
            for (int j = 0; j < raw.length; j++) {
                raw[j] = answers.isNull(j) ? null : answers.get(j);
            }
            Attempt attempt = score(test, raw, a.getJSONArray("time"));
            attempt.user = a.getString("user");
            attempt.submitted = startedAt + a.getLong("submitted") * 60000L;
            attempts.get(test.id).add(attempt);
        }

        JSONArray ns = seed.getJSONArray("notifications");
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            Notification n = new Notification();
            n.id = o.getLong("id");
            n.user = o.getString("user");
            n.parent = o.getBoolean("parent");
            n.type = o.getInt("type");
            n.message = o.getString("message");
            n.time = startedAt + o.getLong("minutes") * 60000L;
            n.seen = o.getBoolean("seen");
            n.data = o.optJSONObject("data");
            notifications.add(n);
            nextNotificationId = Math.max(nextNotificationId, n.id + 1);
            if (!n.seen) {
                badge.put(n.user + "|" + n.parent, count(n.user, n.parent) + 1);
            }
        }
    }

    private static Question question(JSONObject o) throws JSONException {
        Question q = new Question();
        q.type = o.getInt("q_type");
        q.p = o.getJSONObject("marks").getInt("p");
        q.n = o.getJSONObject("marks").getInt("n");
        q.text = o.getJSONObject("text");
        q.solution = o.optString("solution", null);
        q.video = o.optString("video", null);
        while (q.text.has(Integer.toString(q.options + 1))) {
            q.options++;
        }
        q.left = q.options;
        while (q.text.has(Integer.toString(-q.right - 1))) {
            q.right++;
        }
        q.key = normalize(q, o.get("key"));
        return q;
    }

    private static List<String> testIds(JSONObject tab) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray home = tab.getJSONArray("home");
        for (int i = 0; i < home.length(); i++) {
            ids.add(home.getString(i));
        }
        for (String kind : new String[]{"topic", "part", "full"}) {
            JSONArray groups = tab.getJSONArray(kind);
            for (int i = 0; i < groups.length(); i++) {
                JSONArray list = groups.getJSONObject(i).getJSONArray("tests");
                for (int j = 0; j < list.length(); j++) {
                    ids.add(list.getString(j));
                }
            }
        }
        return ids;
    }

    // ---- replies -------------------------------------------------------------------------------

    private static JSONObject reply(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject failure(String message) {
        return reply("status", 0, "message", message);
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private User user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase(Locale.ENGLISH));
    }

    private User session(String token) {
        return token == null ? null : user(sessions.get(token));
    }

    private String pictureUrl(String base, User user) {
        return base + "files/" + USERS_PATH + (user.image == null ? "default.png" : user.image);
    }

    /** GET /files/<path>: a picture, or null. */
    synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---- account calls (login/Login.java, profile/ProfileActivity.java) -------------------------

    /** getToken: Login reads status, token, message (always toasted) and name. */
    synchronized JSONObject getToken(Map<String, String> form) {
        User user = user(form.get("data[User][username]"));
        if (user == null || !user.password.equals(form.get("data[User][password]"))) {
            return failure("Invalid username or password.");
        }
        if (!user.active) {
            return failure("Your account is not activated yet. Please click on the link in the verification mail to activate your account.");
        }
        String token = newToken();
        sessions.put(token, user.email);
        return reply("status", 1, "token", token, "message", "Welcome " + user.firstname + "!", "name", user.name());
    }

    /** signup: Login compares message with its two texts and reads status (1 = created). */
    synchronized JSONObject signup(Map<String, String> form) {
        String email = form.getOrDefault("data[User][username]", "").trim();
        if (user(email) != null) {
            return failure(String.format(SIGNUP_TAKEN, email));
        }
        for (String field : new String[]{"firstname", "lastname", "username", "password", "exam_code", "location", "cc", "number", "gender"}) {
            if (form.getOrDefault("data[User][" + field + "]", "").trim().isEmpty()) {
                return failure("Please fill in your " + field + ".");
            }
        }
        if (!form.get("data[User][password]").equals(form.get("data[User][password2]"))) {
            return failure("Confirm Password Should match password.");
        }
        String exam = form.get("data[User][exam_code]");
        if (exam(exam) == null) {
            return failure("Please Select a Exam.");
        }
        User user = new User();
        user.email = email;
        user.password = form.get("data[User][password]");
        user.firstname = form.get("data[User][firstname]").trim();
        user.lastname = form.get("data[User][lastname]").trim();
        user.exams.add(exam);
        user.active = false;
        try {
            for (String field : new String[]{"location", "cc", "number", "gender"}) {
                user.details.put(field, form.get("data[User][" + field + "]"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.put(email.toLowerCase(Locale.ENGLISH), user);
        return reply("status", 1, "message", SIGNUP_CREATED);
    }

    /** resendactivation/<email>: Login toasts message. */
    synchronized JSONObject resendActivation(String email) {
        User user = user(email);
        if (user == null) {
            return failure("No account is registered with " + email + ".");
        }
        if (user.active) {
            return failure("Your account is already active. Please login.");
        }
        return reply("status", 1, "message", "We have sent the activation link again to " + user.email + ".");
    }

    /** The link of the verification mail: activates the account. Returns the page text. */
    synchronized String activate(String email) {
        User user = user(email);
        if (user == null) {
            return null;
        }
        user.active = true;
        return "Your account " + user.email + " is active. You can now login.";
    }

    /** uploadProfilePic: ProfileActivity reads status, filename (a URL with "//") and message. */
    synchronized JSONObject uploadProfilePic(String base, String token, String filename, byte[] picture) {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        if (picture == null || picture.length == 0) {
            return failure("No picture was received.");
        }
        String ext = filename != null && filename.lastIndexOf('.') >= 0
                ? filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.ENGLISH) : ".jpg";
        user.image = user.email.replaceAll("[^A-Za-z0-9]", "_") + "_" + (nextPicture++) + ext;
        files.put(USERS_PATH + user.image, picture);
        return reply("status", 1, "filename", pictureUrl(base, user), "message", "Profile picture updated.");
    }

    // ---- dashboard (landing/LoadPagerAsyncTask, landing/HomeFragment, services/MainService) ------

    private JSONObject exam(String code) {
        for (int i = 0; i < exams.length(); i++) {
            JSONObject e = exams.optJSONObject(i);
            if (e.optString("exam_code").equals(code)) {
                return e;
            }
        }
        return null;
    }

    private Attempt attempt(String testId, String user) {
        for (Attempt a : attempts.get(testId)) {
            if (a.user.equals(user)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The status word HomeFragment.getCol reads: scheduled tests are Upcoming, Live or Missed by
     * their window, "attempted" while the window is still open after a submit and "Submitted"
     * once it is over; other tests are "unattempted" or "Submitted".
     */
    private String status(Test test, Attempt attempt, long now) {
        if (!test.scheduled) {
            return attempt == null ? "unattempted" : "Submitted";
        }
        if (attempt != null) {
            return now < test.end ? "attempted" : "Submitted";
        }
        return now < test.start ? "Upcoming" : now < test.end ? "Live" : "Missed";
    }

    private JSONObject card(Test test, User user, long now) throws JSONException {
        Attempt attempt = attempt(test.id, user.email);
        JSONObject o = new JSONObject();
        o.put("1", test.name);
        o.put("2", status(test, attempt, now));
        String duration = String.format(Locale.ENGLISH, "%02d:%02d", test.duration / 60, test.duration % 60);
        if (test.scheduled) {
            SimpleDateFormat clock = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
            JSONArray window = new JSONArray();
            window.put(clock.format(new Date(test.start)));
            window.put(clock.format(new Date(test.end)));
            window.put(new SimpleDateFormat("dd-MMM", Locale.ENGLISH).format(new Date(test.start)));
            window.put(duration);
            window.put(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date(test.start)));
            o.put("3", window);
        } else {
            o.put("3", duration);
        }
        // [subject, "topic/s/topic..."]: the app keeps one "SUBJECT:topics" line per subject and
        // SyllabusFragment splits the topics on "/s/".
        JSONArray syllabus = new JSONArray();
        for (int i = 0; i < test.syllabus.length(); i++) {
            JSONArray s = test.syllabus.getJSONArray(i);
            StringBuilder topics = new StringBuilder();
            for (int j = 1; j < s.length(); j++) {
                topics.append(j > 1 ? "/s/" : "").append(s.getString(j));
            }
            syllabus.put(new JSONArray().put(s.getString(0)).put(topics.toString()));
        }
        o.put("4", syllabus);
        o.put("5", test.id);
        // The review is out as soon as the attempt is scored, the analysis then or at its release.
        o.put("6", attempt == null || now < test.analysisAt ? 10 : 11);
        o.put("7", attempt == null ? 0 : 1);
        return o;
    }

    /** Topic and full tests: [title, [{headingKey: heading, testsKey: [cards]}, ...]]. */
    private JSONArray grouped(JSONArray groups, String title, String headingKey, String testsKey, User user, long now)
            throws JSONException {
        JSONArray subtypes = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            JSONArray cards = new JSONArray();
            JSONArray ids = g.getJSONArray("tests");
            for (int j = 0; j < ids.length(); j++) {
                cards.put(card(tests.get(ids.getString(j)), user, now));
            }
            subtypes.put(new JSONObject().put(headingKey, g.getString("heading")).put(testsKey, cards));
        }
        return new JSONArray().put(title).put(subtypes);
    }

    /** getExamsTabsTests: the whole reply becomes the app's "Data" cache. */
    synchronized JSONObject getExamsTabsTests(String base, String token) throws JSONException {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        long now = System.currentTimeMillis();
        JSONArray all = new JSONArray();
        for (String code : user.exams) {
            JSONObject exam = exam(code);
            JSONArray tabs = new JSONArray();
            JSONArray seedTabs = exam.getJSONArray("tabs");
            for (int i = 0; i < seedTabs.length(); i++) {
                JSONObject t = seedTabs.getJSONObject(i);
                JSONObject left = new JSONObject();
                JSONArray home = new JSONArray();
                JSONArray ids = t.getJSONArray("home");
                for (int j = 0; j < ids.length(); j++) {
                    home.put(card(tests.get(ids.getString(j)), user, now));
                }
                left.put("home", home);
                left.put("topictests", grouped(t.getJSONArray("topic"), "Topic Tests", "4", "5", user, now));
                // Part tests are a flat list; each group opens with its heading, which HomeFragment
                // shows as a header row (without one the tab would stay empty).
                JSONArray parts = new JSONArray();
                JSONArray groups = t.getJSONArray("part");
                for (int j = 0; j < groups.length(); j++) {
                    parts.put(groups.getJSONObject(j).getString("heading"));
                    JSONArray list = groups.getJSONObject(j).getJSONArray("tests");
                    for (int k = 0; k < list.length(); k++) {
                        parts.put(card(tests.get(list.getString(k)), user, now));
                    }
                }
                left.put("parttests", parts);
                left.put("fulltests", grouped(t.getJSONArray("full"), "Full Tests", "3", "4", user, now));
                tabs.put(new JSONObject().put("name", t.getString("name")).put("left", left));
            }
            all.put(new JSONObject().put("name", exam.getString("name")).put("exam_code", code)
                    .put("exam_image", base + "files/exams/" + code + ".png").put("tabs", tabs));
        }
        return reply("user_image", pictureUrl(base, user), "all", all);
    }

    // ---- taking a test (starttest/Test.java) ----------------------------------------------------

    private JSONObject subjects(Test test) {
        return reply("subjects", new JSONArray(test.subjects), "qcount", new JSONArray(test.qcount));
    }

    private JSONObject questions(Test test, boolean withSolutions) throws JSONException {
        JSONObject qs = new JSONObject();
        for (int i = 0; i < test.questions.size(); i++) {
            Question q = test.questions.get(i);
            JSONObject text = new JSONObject(q.text.toString());
            // Keys 100/101 only in the review: TestFragment reads every key of "text" as an option.
            if (withSolutions && q.solution != null) {
                text.put("100", q.solution);
            }
            if (withSolutions && q.video != null) {
                text.put("101", q.video);
            }
            qs.put(Integer.toString(i + 1), new JSONObject().put("q_type", q.type)
                    .put("marks", new JSONObject().put("p", q.p).put("n", q.n)).put("text", text));
        }
        return qs;
    }

    /** Why a user may not take a test now, or null. */
    private String refuse(Test test, User user) {
        if (test == null) {
            return "No such test.";
        }
        if (!user.exams.contains(test.examCode)) {
            return "This test is not part of your exams.";
        }
        if (attempt(test.id, user.email) != null) {
            return TEST_FINISHED;
        }
        if (test.scheduled && System.currentTimeMillis() < test.start) {
            return "This test has not started yet.";
        }
        return null;
    }

    /** startTest/<id>: Test reads subjects {subjects, qcount} and questions "1".."n". */
    synchronized JSONObject startTest(String testId, String token) throws JSONException {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        Test test = tests.get(testId);
        String refusal = refuse(test, user);
        if (refusal != null) {
            return failure(refusal);
        }
        return reply("subjects", subjects(test), "questions", questions(test, false));
    }

    /** actualStart/<id>: Test reads status (1) and time, the seconds gone since the first start. */
    synchronized JSONObject actualStart(String testId, String token) {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        Test test = tests.get(testId);
        String refusal = refuse(test, user);
        if (refusal != null) {
            return failure(refusal);
        }
        String key = user.email + "|" + testId;
        long now = System.currentTimeMillis();
        if (!started.containsKey(key)) {
            started.put(key, now);
        }
        return reply("status", 1, "time", (now - started.get(key)) / 1000);
    }

    /** testSubmit/<id>: Test reads status (1) or message ("Test already finished" also counts). */
    synchronized JSONObject testSubmit(String testId, String token, String saveData) throws JSONException {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        Test test = tests.get(testId);
        String refusal = refuse(test, user);
        if (refusal != null) {
            return failure(refusal);
        }
        JSONObject data;
        try {
            data = new JSONObject(saveData);
        } catch (JSONException | NullPointerException e) {
            return failure("The answers could not be read.");
        }
        // One entry per question, in order ({} when a single-choice or numeric one is unanswered).
        JSONArray answers = data.optJSONArray("answers");
        if (answers == null || answers.length() != test.questions.size()) {
            return failure("The answers do not match the questions of this test.");
        }
        Object[] raw = new Object[test.questions.size()];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = answers.opt(i);
        }
        Attempt attempt = score(test, raw, data.optJSONArray("time"));
        attempt.user = user.email;
        attempt.submitted = System.currentTimeMillis();
        attempts.get(testId).add(attempt);
        started.remove(user.email + "|" + testId);

        // When the analysis is out at once, tell the student and the parent.
        if (attempt.submitted >= test.analysisAt) {
            JSONObject about = new JSONObject().put("testname", test.name).put("testID", test.id);
            String result = " Score: " + attempt.score() + " out of " + test.total() + ".";
            notify(user.email, false, 1, "Analysis of " + test.name + " is out." + result, about);
            notify(user.email, true, 1, user.firstname + "'s analysis of " + test.name + " is out." + result, about);
        }
        return reply("status", 1);
    }

    /**
     * An answer as sent (single: the 1-based option, {} when none; multiple: the ticked options;
     * matrix: per left row the ticked right columns, plus one trailing row; numeric: the integer)
     * in one form: Integer, sorted List of Integer, or List of such lists per left row. Null when
     * nothing is answered.
     */
    static Object normalize(Question q, Object raw) {
        if (q.type == 1 || q.type == 4) {
            if (!(raw instanceof Number)) {
                return null;
            }
            int v = ((Number) raw).intValue();
            return q.type == 4 || (v >= 1 && v <= q.options) ? (Object) v : null;
        }
        if (!(raw instanceof JSONArray)) {
            return null;
        }
        JSONArray a = (JSONArray) raw;
        if (q.type == 2) {
            List<Integer> set = set(a, q.options);
            return set.isEmpty() ? null : set;
        }
        List<List<Integer>> rows = new ArrayList<>();
        boolean any = false;
        for (int r = 0; r < q.left; r++) {
            JSONArray row = a.optJSONArray(r);
            List<Integer> set = row == null ? new ArrayList<Integer>() : set(row, q.right);
            any |= !set.isEmpty();
            rows.add(set);
        }
        return any ? rows : null;
    }

    private static List<Integer> set(JSONArray a, int max) {
        List<Integer> set = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            int v = a.optInt(i, 0);
            if (v >= 1 && v <= max && !set.contains(v)) {
                set.add(v);
            }
        }
        Collections.sort(set);
        return set;
    }

    /** Scores raw answers (aligned per question) against the keys with each question's +p / -n. */
    static Attempt score(Test test, Object[] raw, JSONArray time) {
        Attempt a = new Attempt();
        int n = test.questions.size();
        a.answers = new Object[n];
        a.time = new int[n];
        a.codes = new int[n];
        for (int i = 0; i < n; i++) {
            Question q = test.questions.get(i);
            a.answers[i] = normalize(q, raw[i]);
            a.time[i] = time == null ? 0 : Math.max(0, time.optInt(i, 0));
            if (a.answers[i] == null) {
                a.codes[i] = 2;
                continue;
            }
            a.attemptedMarks += q.p;
            if (a.answers[i].equals(q.key)) {
                a.codes[i] = 1;
                a.gained += q.p;
            } else {
                a.codes[i] = 0;
                a.lost += q.n;
            }
        }
        return a;
    }

    // ---- review (instruction/ReviewOverViewFragment, review/Review, review/ReviewFragment) -------

    /** An answer in the review's form: numeric keys in ascending order, int arrays as values. */
    private static JSONObject reviewForm(Question q, Object answer) throws JSONException {
        JSONObject o = new JSONObject();
        if (answer == null) {
            return o;
        }
        if (q.type == 1 || q.type == 4) {
            o.put("1", new JSONArray().put(answer));
        } else if (q.type == 2) {
            for (Object option : (List<?>) answer) {
                o.put(option.toString(), new JSONArray().put(1));
            }
        } else {
            List<?> rows = (List<?>) answer;
            for (int r = 0; r < rows.size(); r++) {
                if (!((List<?>) rows.get(r)).isEmpty()) {
                    o.put(Integer.toString(r + 1), new JSONArray((List<?>) rows.get(r)));
                }
            }
        }
        return o;
    }

    /**
     * startReview/<id>: overall {marks_gained, marks_lost, marks_attempted}, total, color_codes,
     * subjects, questions (with solution "100" and video "101"), answers (the keys), marked_ans
     * (the user's answers), and per question the % of takers who attempted it and got it right,
     * and the average and least time of those who attempted it.
     */
    synchronized JSONObject startReview(String testId, String token) throws JSONException {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        Test test = tests.get(testId);
        Attempt mine = test == null ? null : attempt(testId, user.email);
        if (mine == null) {
            return failure("The review is available after you attempt this test.");
        }
        List<Attempt> all = attempts.get(testId);
        JSONObject colors = new JSONObject(), answers = new JSONObject(), marked = new JSONObject();
        JSONObject attempted = new JSONObject(), right = new JSONObject(), avg = new JSONObject(), min = new JSONObject();
        for (int i = 0; i < test.questions.size(); i++) {
            Question q = test.questions.get(i);
            String k = Integer.toString(i + 1);
            colors.put(k, mine.codes[i]);
            answers.put(k, reviewForm(q, q.key));
            marked.put(k, reviewForm(q, mine.answers[i]));
            int tried = 0, correct = 0, least = Integer.MAX_VALUE;
            long sum = 0;
            for (Attempt a : all) {
                if (a.codes[i] != 2) {
                    tried++;
                    sum += a.time[i];
                    least = Math.min(least, a.time[i]);
                }
                if (a.codes[i] == 1) {
                    correct++;
                }
            }
            attempted.put(k, Math.round(100.0 * tried / all.size()));
            right.put(k, Math.round(100.0 * correct / all.size()));
            if (tried > 0) {
                avg.put(k, Math.round((double) sum / tried));
                min.put(k, least);
            }
        }
        JSONObject overall = reply("marks_gained", mine.gained, "marks_lost", mine.lost, "marks_attempted", mine.attemptedMarks);
        return reply("overall", overall, "total", test.total(), "color_codes", colors, "subjects", subjects(test),
                "questions", questions(test, true), "answers", answers, "marked_ans", marked,
                "attempts", attempted, "got_it_right", right, "avgtime", avg, "mintime", min);
    }

    // ---- analysis (analysis/AnalysisActivity) ----------------------------------------------------

    private static int[] subjectMarks(Test test, Attempt a, String subject) {
        int[] m = new int[3]; // total possible, gained, lost
        for (int i = 0; i < test.questions.size(); i++) {
            if (test.questionSubject.get(i).equals(subject)) {
                Question q = test.questions.get(i);
                m[0] += q.p;
                m[1] += a.codes[i] == 1 ? q.p : 0;
                m[2] += a.codes[i] == 0 ? q.n : 0;
            }
        }
        return m;
    }

    private static double oneDecimal(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /**
     * getAnalysis/<id>: Scorecard (distribution = % of takers per 10 % band of the total, 11
     * bands; rank; total_students; score; total_possible_marks; cut_off), Markdistribution per
     * subject, Toppercomparison [you, average, topper] per subject, and Ranklist.
     */
    synchronized JSONObject getAnalysis(String testId, String token) throws JSONException {
        User user = session(token);
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        Test test = tests.get(testId);
        Attempt mine = test == null ? null : attempt(testId, user.email);
        if (mine == null) {
            return failure("The analysis is available after you attempt this test.");
        }
        if (System.currentTimeMillis() < test.analysisAt) {
            return failure("The analysis of this test is not out yet.");
        }
        List<Attempt> all = new ArrayList<>(attempts.get(testId));
        Collections.sort(all, new Comparator<Attempt>() {
            @Override
            public int compare(Attempt x, Attempt y) {
                return x.score() != y.score() ? y.score() - x.score() : Long.compare(x.submitted, y.submitted);
            }
        });
        int total = test.total();
        double[] bands = new double[11];
        for (Attempt a : all) {
            bands[Math.min(10, Math.max(0, a.score()) * 10 / Math.max(1, total))]++;
        }
        JSONArray distribution = new JSONArray();
        for (double b : bands) {
            distribution.put(oneDecimal(100 * b / all.size()));
        }
        JSONObject scorecard = reply("distribution", distribution, "rank", rank(all, mine),
                "total_students", all.size(), "score", mine.score(), "total_possible_marks", total,
                "cut_off", test.cutOff == null ? JSONObject.NULL : test.cutOff);

        JSONArray marks = new JSONArray(), data = new JSONArray();
        for (String subject : test.subjects) {
            int[] m = subjectMarks(test, mine, subject);
            marks.put(reply("name", subject, "Total_marks", m[0], "negative_marks", m[2], "Marks_obtained", m[1] - m[2]));
            double sum = 0;
            int top = Integer.MIN_VALUE;
            for (Attempt a : all) {
                int[] o = subjectMarks(test, a, subject);
                sum += o[1] - o[2];
                top = Math.max(top, o[1] - o[2]);
            }
            data.put(m[1] - m[2]).put(oneDecimal(sum / all.size())).put(top);
        }

        JSONArray ranklist = new JSONArray();
        for (int i = 0; i < all.size() && i < 10; i++) {
            User u = user(all.get(i).user);
            ranklist.put(reply("name", u.name(), "rank", rank(all, all.get(i)), "marks", all.get(i).score(),
                    "imageURL", u.image == null ? JSONObject.NULL : u.image));
        }
        return reply("Scorecard", scorecard, "Markdistribution", marks,
                "Toppercomparison", reply("Data", data, "Subjects", new JSONArray(test.subjects)),
                "Ranklist", ranklist);
    }

    /** 1 + the number of takers with a higher score. */
    private static int rank(List<Attempt> all, Attempt a) {
        int higher = 0;
        for (Attempt o : all) {
            if (o.score() > a.score()) {
                higher++;
            }
        }
        return higher + 1;
    }

    // ---- notifications (model/JsonRequest, notification/*, services/EvrovikGCMListenerService) ---

    private int count(String user, boolean parent) {
        Integer c = badge.get(user + "|" + parent);
        return c == null ? 0 : c;
    }

    /** A NOTIFICATION object as the app stores it; time as "dd MMM yy HH:mm zzz". */
    private static JSONObject json(Notification n) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy HH:mm zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new JSONObject().put("notificationid", Long.toString(n.id)).put("notificationType", n.type)
                .put("message", n.message).put("time", format.format(new Date(n.time))).put("isSeen", n.seen)
                .put("notificationData", n.data == null ? JSONObject.NULL : n.data);
    }

    /** sync: Login reads count and allnotifications (oldest first; the list shows newest on top). */
    synchronized JSONObject sync(JSONObject request) throws JSONException {
        User user = session(request.optString("token", null));
        if (user == null) {
            return failure(BAD_TOKEN);
        }
        boolean parent = request.optBoolean("parent", false);
        int skip = request.optInt("start", 0);
        int limit = request.optInt("count", -1);
        JSONArray list = new JSONArray();
        for (Notification n : notifications) {
            if (n.user.equals(user.email) && n.parent == parent && skip-- <= 0 && (limit < 0 || list.length() < limit)) {
                list.put(json(n));
            }
        }
        return reply("count", count(user.email, parent), "allnotifications", list);
    }

    /** Creates a notification and queues a Notification_Action push to the user's devices. */
    private void notify(String user, boolean parent, int type, String message, JSONObject data) throws JSONException {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.user = user;
        n.parent = parent;
        n.type = type;
        n.message = message;
        n.time = System.currentTimeMillis();
        n.data = data;
        notifications.add(n);
        badge.put(user + "|" + parent, count(user, parent) + 1);
        for (GcmClient c : gcm.values()) {
            if (user.equals(c.user) && c.parent == parent) {
                c.queue.add(downstream(c.sender, "Notification_Action", json(n).toString()));
            }
        }
    }

    // ---- GCM (stubs/gcm GoogleCloudMessaging; services/*, landing/MainActivity) ------------------

    private static JSONObject downstream(String from, String action, String message) throws JSONException {
        JSONObject data = new JSONObject().put("action", action);
        if (message != null) {
            data.put("message", message);
        }
        return new JSONObject().put("from", from).put("data", data);
    }

    /** gcm/register {sender, package}: a new registration token. */
    synchronized JSONObject gcmRegister(JSONObject request) throws JSONException {
        // Any sender and package get a token here. The registration is kept in memory under "gcm-"
        // plus 32 random hex digits, whereas GCM itself checks the sender id and rejects one it
        // does not know.
        GcmClient c = new GcmClient();
        c.sender = request.optString("sender");
        c.pkg = request.optString("package");
        String id = "gcm-" + newToken();
        gcm.put(id, c);
        return new JSONObject().put("token", id);
    }

    /**
     * gcm/send {to, message_id, package, data}: an upstream message; answers the downstream
     * messages for the sending device. registration -> Login_Action, deregistration ->
     * Logout_Action, markRead -> Notification_Read (message = the id), setCount -> none.
     */
    synchronized JSONObject gcmSend(JSONObject request) throws JSONException {
        JSONArray messages = new JSONArray();
        JSONObject data = request.optJSONObject("data");
        String to = request.optString("to");
        // In GCM, an upstream message sent to "<sender id>@gcm.googleapis.com" goes through the
        // connection server to the app's own server, which answers later with separate downstream
        // messages. Here the replies come back in the same HTTP answer, marked as from the sender
        // id taken before the "@".
        String from = to.endsWith("@gcm.googleapis.com") ? to.substring(0, to.indexOf('@')) : to;
        if (data == null) {
            return new JSONObject().put("messages", messages);
        }
        String action = data.optString("action");
        String token = data.optString("token", null);
        User user = session(token);
        GcmClient client = gcm.get(data.optString("gcmID"));
        boolean parent = "true".equals(data.optString("isParent", data.optString("parent")));
        if ("registration".equals(action)) {
            if (user != null && client != null) {
                client.user = user.email;
                client.parent = parent;
                messages.put(downstream(from, "Login_Action", null));
            }
        } else if ("deregistration".equals(action)) {
            if (client != null) {
                client.user = null;
                client.queue.clear();
            }
            sessions.remove(token);
            messages.put(downstream(from, "Logout_Action", null));
        } else if ("markRead".equals(action) && user != null) {
            String id = data.optString("notificationid");
            for (Notification n : notifications) {
                if (Long.toString(n.id).equals(id) && n.user.equals(user.email) && n.parent == parent) {
                    if (!n.seen) {
                        n.seen = true;
                        badge.put(n.user + "|" + parent, Math.max(0, count(n.user, parent) - 1));
                    }
                    messages.put(downstream(from, "Notification_Read", id));
                }
            }
        } else if ("setCount".equals(action) && user != null) {
            badge.put(user.email + "|" + parent, 0);
        }
        return new JSONObject().put("messages", messages);
    }

    /** gcm/receive?token=: drains the pushes queued for a registration token. */
    synchronized JSONObject gcmReceive(String id) throws JSONException {
        // GCM pushes downstream messages to the device. This stub only keeps them queued per
        // registration token until a gcm/receive request drains them, so a queued push reaches the
        // app only when something asks for it.
        JSONArray messages = new JSONArray();
        GcmClient c = gcm.get(id);
        if (c != null) {
            for (Iterator<JSONObject> it = c.queue.iterator(); it.hasNext(); ) {
                messages.put(it.next());
                it.remove();
            }
        }
        return new JSONObject().put("messages", messages);
    }
}
