/*
 * Holds a topic name, consumer group and listener class name, set once in the constructor and read
 * through getters. No setters exist, but the fields are package-private, so code in the same
 * package can still change them.
 */
package com.adventnet.zoho.search.queue.object;

public class TopicDetails {
    String topic;
    String consumerGroup;
    String listenerClass;

    public TopicDetails(String topic, String consumerGroup, String listenerClass) {
        this.topic = topic;
        this.consumerGroup = consumerGroup;
        this.listenerClass = listenerClass;
    }

    public String getTopic() {
        return topic;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public String getListenerClass() {
        return listenerClass;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With topic "t", group "g" and listener "L", the result is "Topic t  Consumer Group --->
        // g ListenerClass  ---> L"; a null field prints as "null".
        builder.append("Topic ").append(topic).append("  Consumer Group ---> ").append(consumerGroup).append(" ListenerClass  ---> ").append(listenerClass);
        return builder.toString();
    }
}
