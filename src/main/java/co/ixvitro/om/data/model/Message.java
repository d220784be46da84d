/*
 * Models a message with its title, body, repeat interval in seconds, dismissible flag and button
 * actions, plus a local next display time. Gson maps it to and from JSON both for the network
 * response and for the preferences cache.
 */
package co.ixvitro.om.data.model;

import java.util.ArrayList;
import java.util.List;

public class Message {

    public long id;
    public String title;
    public String message;
    public long repeat;
    /**
     * Defaults to true, and Gson keeps that default when the JSON has no dismissible field,
     * because the no-argument constructor runs.
     */
    public boolean dismissible = true;
    public List<Action> actions;

    /**
     * Client-side schedule stored with the message; it is kept across syncs only when the id
     * matches.
     */
    public long nextDisplayTimeMillis;

    public Message() {
    }

    /**
     * Deep copy: each action is copied, and null actions stay null. nextDisplayTimeMillis is not
     * copied and is left at 0.
     */
    public Message(Message message) {
        this.id = message.id;
        this.title = message.title;
        this.message = message.message;
        this.repeat = message.repeat;
        this.dismissible = message.dismissible;

        if (message.actions != null) {
            actions = new ArrayList<>();
            for (Action action : message.actions) {
                actions.add(new Action(action));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message1 = (Message) o;

        if (id != message1.id) return false;
        if (repeat != message1.repeat) return false;
        if (dismissible != message1.dismissible) return false;
        // Two copies that differ only in their schedule are therefore not equal.
        if (nextDisplayTimeMillis != message1.nextDisplayTimeMillis) return false;
        if (title != null ? !title.equals(message1.title) : message1.title != null) return false;
        if (message != null ? !message.equals(message1.message) : message1.message != null) {
            return false;
        }
        return !(actions != null ? !actions.equals(message1.actions) : message1.actions != null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its two halves; repeat and
        // nextDisplayTimeMillis below use the same fold.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (int) (repeat ^ (repeat >>> 32));
        result = 31 * result + (dismissible ? 1 : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + (int) (nextDisplayTimeMillis ^ (nextDisplayTimeMillis >>> 32));
        return result;
    }

    /**
     * A button on the message; type chooses which dialog button slot it takes.
     */
    public static class Action {

        /**
         * Matched exactly against type; any other value gives no button.
         */
        public static final String TYPE_DEFAULT = "default";
        public static final String TYPE_DESTRUCTIVE = "destructive";
        public static final String TYPE_CANCEL = "cancel";

        public String title;
        public String type;
        public String actionURL;

        public Action() {

        }

        public Action(Action action) {
            this.title = action.title;
            this.type = action.type;
            this.actionURL = action.actionURL;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Action action = (Action) o;

            if (title != null ? !title.equals(action.title) : action.title != null) return false;
            if (type != null ? !type.equals(action.type) : action.type != null) return false;
            return !(actionURL != null ? !actionURL.equals(action.actionURL)
                    : action.actionURL != null);
        }

        @Override
        public int hashCode() {
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (actionURL != null ? actionURL.hashCode() : 0);
            return result;
        }
    }
}
