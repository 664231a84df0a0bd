/*
 * Part of the app's server stand-in (see AppServer): the company's own reviews and the review sites.
 * GET companyReviewSettings/{companyId} (the company's rating screen: star labels, messages and the threshold
 * at or below which a rating is unsatisfactory, table "review_settings" by company id), POST saveCompanyReview
 * (the advocate's rating of the company, one review per advocate and company, table "company_reviews"),
 * POST updateCompanyReview (the advocate's written feedback added to that review), POST clickToReviewSite
 * (the advocate's visit to one of the company's review sites, table "review_clicks").
 */
package stubserver;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import okhttp3.mockwebserver.MockResponse;

class ReviewEndpoints {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AppServer server;

    void register(AppServer server) {
        this.server = server;
        server.route("api/companyReviewSettings", this::settings);
        server.route("api/saveCompanyReview", this::save);
        server.route("api/updateCompanyReview", this::update);
        server.route("api/clickToReviewSite", this::clickToSite);
    }

    private static String text(JsonObject record, String field) {
        return ShareEndpoints.text(record, field);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An error the app shows: an HTTP error whose reason phrase is the message (the app reads no body then). */
    private MockResponse refuse(int code, String message) {
        return server.status(code, message).setStatus("HTTP/1.1 " + code + " " + message);
    }

    private JsonObject advocate(Request request) {
        for (JsonObject a : server.table("advocates").values())
            if (text(a, "user_id").equals(request.param("user_id"))
                    && text(a, "company_id").equals(request.param("company_id"))) return a;
        return null;
    }

    /** GET companyReviewSettings/{companyId}. */
    private MockResponse settings(Request request) {
        JsonObject row = server.table("review_settings").get(request.rest);
        if (row == null || !row.has("enabled") || !row.get("enabled").getAsBoolean())
            return refuse(404, "Reviews are not enabled");
        JsonObject result = row.deepCopy();
        result.addProperty("id", number(text(row, "id")));
        result.addProperty("company_id", number(request.rest));
        result.addProperty("unsatisfactory_threshold", number(text(row, "unsatisfactory_threshold")));
        return server.ok(result);
    }

    /** A review as the app's SaveCompanyReviewResult. */
    private static JsonObject review(JsonObject row) {
        JsonObject result = row.deepCopy();
        result.addProperty("id", number(text(row, "id")));
        return result;
    }

    /** POST saveCompanyReview: user_id, company_id, rating 1 to 5. */
    private MockResponse save(Request request) {
        if (advocate(request) == null) return refuse(404, "Unknown advocate");
        int rating = number(request.param("rating"));
        if (rating < 1 || rating > 5) return refuse(422, "Please choose a rating");
        String now = LocalDateTime.now().format(TIME);
        JsonObject row = null;
        for (JsonObject r : server.table("company_reviews").values())
            if (text(r, "user_id").equals(request.param("user_id")) && text(r, "company_id").equals(request.param("company_id")))
                row = r;
        if (row == null) {
            row = new JsonObject();
            row.addProperty("user_id", request.param("user_id"));
            row.addProperty("company_id", request.param("company_id"));
            row.addProperty("response", "");
            row.addProperty("created_at", now);
            server.insert("company_reviews", row);
        }
        row.addProperty("rating", String.valueOf(rating));
        row.addProperty("updated_at", now);
        return server.answer("1", "Thank you for your rating", review(row));
    }

    /** POST updateCompanyReview: id of the advocate's review, user_id, company_id, response (the feedback). */
    private MockResponse update(Request request) {
        JsonObject row = server.table("company_reviews").get(request.param("id"));
        if (row == null || !text(row, "user_id").equals(request.param("user_id"))
                || !text(row, "company_id").equals(request.param("company_id")))
            return refuse(404, "Unknown review");
        if (request.param("response").trim().isEmpty()) return refuse(422, "Please enter a message");
        row.addProperty("response", request.param("response").trim());
        row.addProperty("updated_at", LocalDateTime.now().format(TIME));
        return server.answer("1", "Thank you for your feedback", review(row));
    }

    /**
     * POST clickToReviewSite: company_id, user_id, review_link_id. Answers with the advocate's review of the company,
     * as the app's ClickToReviewSiteResult (numbers as numbers), when there is one; else with the visit.
     */
    private MockResponse clickToSite(Request request) {
        if (advocate(request) == null) return server.fail("Unknown advocate");
        if (request.param("review_link_id").isEmpty()) return server.fail("Unknown review site");
        JsonObject row = new JsonObject();
        row.addProperty("user_id", request.param("user_id"));
        row.addProperty("company_id", request.param("company_id"));
        row.addProperty("review_link_id", request.param("review_link_id"));
        row.addProperty("clicked_at", LocalDateTime.now().format(TIME));
        server.insert("review_clicks", row);
        for (JsonObject r : server.table("company_reviews").values()) {
            if (!text(r, "user_id").equals(request.param("user_id")) || !text(r, "company_id").equals(request.param("company_id")))
                continue;
            JsonObject review = review(r);
            for (String field : new String[]{"company_id", "rating", "user_id"}) review.addProperty(field, number(text(r, field)));
            return server.answer("1", "Visit recorded", review);
        }
        return server.answer("1", "Visit recorded", row);
    }
}
