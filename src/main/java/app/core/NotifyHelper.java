/*
 * Builds Notifications across API levels. Builder collects values: some go straight into its
 * Notification, the rest are read at build time. build() hands the Builder to one implementation,
 * which is chosen once by SDK_INT when the class loads. Style and Builder point at each other, and
 * either side can create the link. Each newer implementation passes more of the Builder's fields
 * to its platform helper.
 */
package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

public class NotifyHelper {
    /**
     * Shared by every Builder; it never changes after class initialization.
     */
    private static final NotificationImpl impl;

    /**
     * Turns a filled Builder into a platform Notification.
     */
    interface NotificationImpl {
        Notification build(Builder builder);
    }

    /**
     * Lowest tier: it uses only context, title, text and content intent. Actions, style, large
     * icon, priority, color and ongoing are ignored.
     */
    static class ImplEclair implements NotificationImpl {
        ImplEclair() {
        }

        @Override
        public Notification build(Builder b) {
            // The Builder's own Notification is mutated and returned, not a copy, so edits made
            // here appear on the returned object.
            Notification result = b.notification;
            b.notification.setLatestEventInfo(b.context, b.contentTitle, b.contentText, b.contentIntent);
            // Bit 128 is added only when progress is positive. The constructor sets progress to 0,
            // and no setter shown changes it.
            if (b.progress > 0) {
                result.flags |= 128;
            }
            return result;
        }
    }

    static class ImplHoneycomb implements NotificationImpl {
        ImplHoneycomb() {
        }

        @Override
        public Notification build(Builder b) {
            // Passes content info, custom view, icons and full-screen intent. Priority, color,
            // ongoing, actions and style are not passed.
            return HoneycombNotifications.build(b.context, b.notification, b.contentTitle, b.contentText, b.contentInfo, b.contentView, b.smallIcon, b.contentIntent, b.fullScreenIntent, b.largeIcon);
        }
    }

    static class ImplIceCreamSandwich implements NotificationImpl {
        ImplIceCreamSandwich() {
        }

        @Override
        public Notification build(Builder b) {
            // Adds priority, color and ongoing to what the Honeycomb tier passes.
            return IceCreamSandwichNotifications.build(b.context, b.notification, b.contentTitle, b.contentText, b.contentInfo, b.contentView, b.smallIcon, b.contentIntent, b.fullScreenIntent, b.largeIcon, b.priority, b.color, b.ongoing);
        }
    }

    static class ImplJellyBean implements NotificationImpl {
        ImplJellyBean() {
        }

        @Override
        public Notification build(Builder b) {
            // Also passes showWhen, progress and subText. Actions and style are applied
            // afterwards, before the final build.
            JellyBeanBuilder builder = new JellyBeanBuilder(b.context, b.notification, b.contentTitle, b.contentText, b.contentInfo, b.contentView, b.smallIcon, b.contentIntent, b.fullScreenIntent, b.largeIcon, b.priority, b.color, b.ongoing, b.showWhen, b.progress, b.subText);
            // Actions are added in the order they were appended, duplicates included.
            Iterator it = b.actions.iterator();
            while (it.hasNext()) {
                Action action = (Action) it.next();
                builder.addAction(action.icon, action.title, action.actionIntent);
            }
            // Only these three Style subclasses are recognized. Any other subclass is skipped, and
            // no expanded style is applied.
            if (b.style != null) {
                if (b.style instanceof BigTextStyle) {
                    BigTextStyle st = (BigTextStyle) b.style;
                    builder.setBigTextStyle(st.contentTitle, st.built, st.contentText, st.bigText);
                } else if (b.style instanceof InboxStyle) {
                    InboxStyle st2 = (InboxStyle) b.style;
                    builder.setInboxStyle(st2.contentTitle, st2.built, st2.contentText, st2.lines);
                } else if (b.style instanceof BigPictureStyle) {
                    BigPictureStyle st3 = (BigPictureStyle) b.style;
                    builder.setBigPictureStyle(st3.contentTitle, st3.built, st3.contentText, st3.bigPicture, st3.bigLargeIcon, st3.summaryTextSet);
                }
            }
            return builder.build();
        }
    }

    /**
     * No setters are shown, so these fields keep their defaults unless package code assigns them.
     */
    public static class BigPictureStyle extends Style {
        Bitmap bigLargeIcon;
        Bitmap bigPicture;
        boolean summaryTextSet = false;
    }

    public static class BigTextStyle extends Style {
        CharSequence bigText;

        public BigTextStyle() {
        }

        /**
         * Links the style and the builder in both directions through setBuilder.
         */
        public BigTextStyle(Builder builder) {
            setBuilder(builder);
        }

        public BigTextStyle setBigText(CharSequence cs) {
            this.bigText = cs;
            return this;
        }
    }

    public static class Builder {
        ArrayList<Action> actions;
        PendingIntent contentIntent;
        CharSequence contentInfo;
        CharSequence contentText;
        RemoteViews contentView;
        Context context;
        PendingIntent fullScreenIntent;
        Bitmap largeIcon;
        Notification notification;
        boolean ongoing;
        int priority;
        int progress;
        int smallIcon;
        CharSequence contentTitle;
        int color;
        boolean showWhen;
        CharSequence subText;
        Style style;

        public Builder(Context context) {
            this.actions = new ArrayList();
            // One Notification per Builder. setWhen, setSmallIcon and setTicker write into it
            // directly.
            this.notification = new Notification();
            this.context = context;
            // Defaults the timestamp to construction time. setWhen overrides it.
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = -1;
            this.progress = 0;
        }

        public Builder setWhen(long when) {
            this.notification.when = when;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.notification.icon = icon;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.contentText = text;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            this.notification.tickerText = tickerText;
            return this;
        }

        /**
         * Appends to the list; nothing is replaced or deduplicated.
         */
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            this.actions.add(new Action(icon, title, intent));
            return this;
        }

        public Builder setStyle(Style style) {
            // The identity check stops the mutual recursion. With builder b and style s:
            // b.setStyle(s) stores s, then calls s.setBuilder(b). That stores b and calls
            // b.setStyle(s) again, which sees s already set and returns.
            if (this.style != style) {
                this.style = style;
                // Passing null clears this side only; the old style keeps its builder reference.
                if (this.style != null) {
                    this.style.setBuilder(this);
                }
            }
            return this;
        }

        public Notification build() {
            // The result depends on the implementation chosen when the class loaded.
            return impl.build(this);
        }
    }

    public static class InboxStyle extends Style {
        /**
         * Starts empty; lines are passed to the JellyBean tier in list order.
         */
        ArrayList<CharSequence> lines = new ArrayList();
    }

    public static class Action {
        public PendingIntent actionIntent;
        public int icon;
        public CharSequence title;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = intent;
        }
    }

    /**
     * Base for expanded layouts. It keeps a back-link to its Builder plus the title and text that
     * the JellyBean tier reads.
     */
    public static abstract class Style {
        Builder builder;
        boolean built = false;
        CharSequence contentText;
        CharSequence contentTitle;

        public void setBuilder(Builder builder) {
            // Mirrors Builder.setStyle. s.setBuilder(b) stores b, then calls b.setStyle(s). That
            // in turn calls s.setBuilder(b), which finds b already stored and stops.
            if (this.builder != builder) {
                this.builder = builder;
                if (this.builder != null) {
                    this.builder.setStyle(this);
                }
            }
        }

        /**
         * Returns null when no builder is attached. Otherwise it builds through the linked
         * Builder.
         */
        public Notification build() {
            if (this.builder != null) {
                return this.builder.build();
            }
            return null;
        }
    }

    static {
        // Thresholds checked from highest down: 16 and above, 14–15, 11–13, then everything lower.
        if (Build.VERSION.SDK_INT >= 16) {
            impl = new ImplJellyBean();
        } else if (Build.VERSION.SDK_INT >= 14) {
            impl = new ImplIceCreamSandwich();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new ImplHoneycomb();
        } else {
            impl = new ImplEclair();
        }
    }
}
