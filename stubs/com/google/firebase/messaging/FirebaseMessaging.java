// Stand-in for Firebase's FirebaseMessaging: no Google servers reachable from this host; keeps
// the set of subscribed topics instead of registering them.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final String TOPIC_PREFIX = "/topics/";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topicName(topic));
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topicName(topic));
    }

    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }

    // Like the real client: a "/topics/" prefix is accepted and stripped, with a warning.
    private static String topicName(String topic) {
        if (topic != null && topic.startsWith(TOPIC_PREFIX)) {
            Log.w(TAG, "Format /topics/topic-name is deprecated. Only 'topic-name' should be used.");
            return topic.substring(TOPIC_PREFIX.length());
        }
        return topic;
    }
}
