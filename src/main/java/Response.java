    /** Container for responses from the server */
    class Response {

        /** Code extracted from the HTTP response. */
        int responseCode = -1;

        /** The body of the response. */
        byte[] body;
    }
