/* Stand-in for Firebase JobDispatcher's Job and its builder (see FirebaseJobDispatcher). */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Trigger trigger;
    final boolean replaceCurrent;
    final Bundle extras;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
        extras = b.extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private boolean replaceCurrent;
        private Bundle extras = new Bundle();

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * build does not check that a service and a tag were set, unlike the library's builder,
         * which validates the job and throws a ValidationException when either is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
