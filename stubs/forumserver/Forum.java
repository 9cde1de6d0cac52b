package forumserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for a forum site's data: the one in-memory forum (sections, topics, posts, users,
 * sessions, subscriptions, private messages; for type 11 also news items, ratings and complaints)
 * that every engine of {@link ForumServer} shows in its own markup. All access goes through the server's single lock (the methods are synchronized).
 */
public class Forum {
    /**
     * Five posts per page is fewer than the engines' own defaults, so the seeded seven-post
     * welcome topic already spans two pages.
     */
    public static final int POSTS_PER_PAGE = 5;

    public static class User {
        public final int id;
        public final String name;
        public final String password;
        public final String joined;
        public final Set<Integer> subscriptions = new LinkedHashSet<>();

        User(int id, String name, String password, String joined) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.joined = joined;
        }

        public int postCount(Forum forum) {
            int count = 0;
            for (Topic topic : forum.topics.values()) {
                for (Post post : topic.posts) {
                    if (post.author == this) count++;
                }
            }
            return count;
        }
    }

    public static class Section {
        public final int id;
        public final String title;
        public final Section parent;
        public final List<Section> children = new ArrayList<>();

        Section(int id, String title, Section parent) {
            this.id = id;
            this.title = title;
            this.parent = parent;
            if (parent != null) parent.children.add(this);
        }

        /** A top-level section is a category; the ones below it are forums. */
        public boolean isCategory() {
            return parent == null;
        }
    }

    public static class Topic {
        public final int id;
        public final Section forum;
        public final String title;
        public final List<Post> posts = new ArrayList<>();
        public int views;

        Topic(int id, Section forum, String title) {
            this.id = id;
            this.forum = forum;
            this.title = title;
        }

        public User author() {
            return posts.get(0).author;
        }

        public Post last() {
            return posts.get(posts.size() - 1);
        }

        public int pages() {
            return (posts.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE;
        }

        /** The posts of a 1-based page. */
        public List<Post> page(int page) {
            int from = Math.max(0, Math.min(page - 1, pages() - 1)) * POSTS_PER_PAGE;
            return posts.subList(from, Math.min(from + POSTS_PER_PAGE, posts.size()));
        }

        public int pageOf(Post post) {
            return posts.indexOf(post) / POSTS_PER_PAGE + 1;
        }
    }

    public static class Post {
        public final int id;
        public final Topic topic;
        public final User author;
        public final long time;
        public final String text;
        public int rating;
        /** Each voter's vote (+1 or -1), by user id. */
        public final Map<Integer, Integer> votes = new LinkedHashMap<>();
        public byte[] attachment;

        Post(int id, Topic topic, User author, long time, String text) {
            this.id = id;
            this.topic = topic;
            this.author = author;
            this.time = time;
            this.text = text;
        }

        public int number() {
            return topic.posts.indexOf(this) + 1;
        }
    }

    public static class Message {
        public final int id;
        public final User from;
        public final User to;
        public final String subject;
        public final String text;
        public final long time;
        public boolean trashed;
        public boolean read;

        Message(int id, User from, User to, String subject, String text, long time) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.time = time;
        }
    }

    public static class Complaint {
        public final Post post;
        public final User from;
        public final String reason;
        public final String text;

        Complaint(Post post, User from, String reason, String text) {
            this.post = post;
            this.from = from;
            this.reason = reason;
            this.text = text;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Section> sections = new LinkedHashMap<>();
    public final Map<Integer, Topic> topics = new LinkedHashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Message> messages = new LinkedHashMap<>();
    public final List<Complaint> complaints = new ArrayList<>();
    /** The topics shown as news items: on the main news page, and in the incubator. */
    public final List<Topic> news = new ArrayList<>();
    public final List<Topic> incubator = new ArrayList<>();
    private final Map<String, User> sessions = new LinkedHashMap<>();
    private final Map<Integer, List<Post>> searches = new LinkedHashMap<>();
    /**
     * This counter is not the wall clock, unlike a real forum's time.
     */
    private long clock = 1767261600000L; // 2026-01-01 10:00 UTC, one minute per new entry

    public Forum() {
        User alice = addUser("alice", "secret", "2020-03-14");
        User bob = addUser("bob", "qwerty", "2021-07-02");
        Section general = addSection("General", null);
        Section news = addSection("News and announcements", general);
        Section offTopic = addSection("Off-topic", general);
        Section support = addSection("Support", null);
        Section help = addSection("Help", support);
        Section games = addSection("Games", offTopic);
        Topic welcome = addTopic(news, "Welcome to the forum", alice, "Welcome, everyone! Introduce yourselves here.");
        for (int i = 2; i <= 7; i++) {
            addPost(welcome, i % 2 == 0 ? bob : alice, "Hello number " + i + " from the welcome thread.");
        }
        this.news.add(welcome);
        this.news.add(addTopic(news, "Forum rules", alice, "Be polite. No spam."));
        Topic films = addTopic(offTopic, "Favourite films", bob, "What films did you like this year?");
        addPost(films, alice, "A quiet documentary about chess players.");
        addTopic(help, "Cannot log in", bob, "My password is not accepted, what can I do?");
        incubator.add(films);
        incubator.add(addTopic(games, "Chess evenings", alice, "Who plays chess on Fridays?"));
        addMessage(bob, alice, "Hello", "Hi Alice, how are you?");
    }

    private long tick() {
        // Post and message times come from this counter, so the seeded forum renders the same
        // dates on every run and each new entry is one minute after the last.
        clock += 60000;
        return clock;
    }

    public User addUser(String name, String password, String joined) {
        User user = new User(users.size() + 1, name, password, joined);
        users.put(user.id, user);
        return user;
    }

    private Section addSection(String title, Section parent) {
        Section section = new Section(sections.size() + 1, title, parent);
        sections.put(section.id, section);
        return section;
    }

    public synchronized Topic addTopic(Section forum, String title, User author, String text) {
        Topic topic = new Topic(topics.size() + 1, forum, title);
        topics.put(topic.id, topic);
        addPost(topic, author, text);
        return topic;
    }

    public synchronized Post addPost(Topic topic, User author, String text) {
        Post post = new Post(posts.size() + 1, topic, author, tick(), text);
        posts.put(post.id, post);
        topic.posts.add(post);
        return post;
    }

    public synchronized Message addMessage(User from, User to, String subject, String text) {
        Message message = new Message(messages.size() + 1, from, to, subject, text, tick());
        messages.put(message.id, message);
        return message;
    }

    /** A user's vote (+1 or -1) on a post; a later vote of the same user replaces the earlier. */
    public synchronized int rate(Post post, User user, int vote) {
        Integer before = post.votes.put(user.id, vote);
        post.rating += vote - (before == null ? 0 : before);
        return post.rating;
    }

    public synchronized Complaint complain(Post post, User from, String reason, String text) {
        Complaint complaint = new Complaint(post, from, reason, text);
        complaints.add(complaint);
        return complaint;
    }

    public synchronized User user(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    /** Checks the password; on success opens a session and returns its token, else null. */
    public synchronized String login(String name, String password) {
        User user = user(name);
        // The password is compared as stored, in plain text, where the forum engines imitated here
        // compare it against a stored hash.
        if (user == null || !user.password.equals(password)) return null;
        String token = UUID.randomUUID().toString().replace("-", "");
        // Sessions live only in this map and never expire, unlike a real forum's, and they are
        // lost when the server stops.
        sessions.put(token, user);
        return token;
    }

    public synchronized User session(String token) {
        return token == null ? null : sessions.get(token);
    }

    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    public synchronized List<Section> categories() {
        List<Section> result = new ArrayList<>();
        for (Section section : sections.values()) {
            if (section.isCategory()) result.add(section);
        }
        return result;
    }

    public synchronized List<Topic> topicsOf(Section forum) {
        List<Topic> result = new ArrayList<>();
        for (Topic topic : topics.values()) {
            if (topic.forum == forum) result.add(topic);
        }
        return result;
    }

    /** The newest topic of a forum and its subforums, or null. */
    public synchronized Topic lastTopic(Section forum) {
        Topic last = null;
        for (Topic topic : topics.values()) {
            for (Section s = topic.forum; s != null; s = s.parent) {
                if (s == forum && (last == null || topic.last().time > last.last().time)) last = topic;
            }
        }
        return last;
    }

    public synchronized int topicCount(Section forum) {
        return topicsOf(forum).size();
    }

    public synchronized int postCount(Section forum) {
        int count = 0;
        for (Topic topic : topicsOf(forum)) count += topic.posts.size();
        return count;
    }

    /** Posts whose text or topic title holds every word of the query, newest first. */
    public synchronized List<Post> search(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Post> result = new ArrayList<>();
        for (Post post : posts.values()) {
            String text = (post.topic.title + " " + post.text).toLowerCase(Locale.ROOT);
            boolean all = true;
            // Words match as plain substrings of the lowercased title and text, with no minimum
            // length, stop words or index as a forum's search applies. An empty query leaves one
            // empty word, which every post contains.
            for (String word : words) all &= text.contains(word);
            if (all) result.add(0, post);
        }
        return result;
    }

    /** A user's posts, newest first. */
    public synchronized List<Post> postsBy(User user) {
        List<Post> result = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.author == user) result.add(0, post);
        }
        return result;
    }

    /** Topics with a post matching the query, each once. */
    public static List<Topic> topicsOf(List<Post> posts) {
        Set<Topic> result = new LinkedHashSet<>();
        for (Post post : posts) result.add(post.topic);
        return new ArrayList<>(result);
    }

    /** Keeps a search's results under a new id, as forums do for their result pages. */
    public synchronized int saveSearch(List<Post> results) {
        int id = searches.size() + 1;
        searches.put(id, results);
        return id;
    }

    public synchronized List<Post> savedSearch(int id) {
        List<Post> result = searches.get(id);
        return result == null ? new ArrayList<Post>() : result;
    }

    public synchronized List<Message> mailbox(User user, boolean sent) {
        List<Message> result = new ArrayList<>();
        for (Message message : messages.values()) {
            if (!message.trashed && (sent ? message.from : message.to) == user) result.add(message);
        }
        return result;
    }

    public static String date(long time) {
        // Every engine gets one fixed format in UTC, where a real forum formats dates in the
        // viewer's time zone and in its own style.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
