// Stands in for firebase-common's FirebaseOptions and its Builder: the app id and sender id that the
// push stand-in keys its token on, and the api key and project id that the app also sets.
package com.google.firebase;

public final class FirebaseOptions {
    final String applicationId, gcmSenderId, apiKey, projectId;

    FirebaseOptions(String applicationId, String gcmSenderId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public static final class Builder {
        private String applicationId, gcmSenderId, apiKey, projectId;

        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setProjectId(String v) { projectId = v; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(applicationId, gcmSenderId, apiKey, projectId); }
    }
}
