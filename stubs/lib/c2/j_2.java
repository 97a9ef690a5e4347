// Stands in for the push library's options (FirebaseOptions) and its Builder (b_2: c app id, d sender id,
// b api key, e project id, a() builds).
package c2;

public final class j_2 {
    public final String appId, senderId, apiKey, projectId;

    j_2(String appId, String senderId, String apiKey, String projectId) {
        this.appId = appId;
        this.senderId = senderId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public static final class b_2 {
        private String appId, senderId, apiKey, projectId;

        public b_2 c(String v) { appId = v; return this; }
        public b_2 d(String v) { senderId = v; return this; }
        public b_2 b(String v) { apiKey = v; return this; }
        public b_2 e(String v) { projectId = v; return this; }
        public j_2 a() { return new j_2(appId, senderId, apiKey, projectId); }
    }
}
