// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// Shares content; Result is the outcome of a share.
package com.facebook.share;

public interface Sharer {

    final class Result {

        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /**
         * The id of the post made, or null when none is known.
         */
        public String getPostId() {
            return postId;
        }
    }
}
