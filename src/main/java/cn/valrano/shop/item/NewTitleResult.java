/*
 * Result subtype for the suggested-title reply, holding the reply's data object.
 */
package cn.valrano.shop.item;

/**
 * Reply of the new printer title request ({@code Constants.MERCHANT_NEW_TITLE_URL}):
 * {@code {"success": ..., "message": ..., "data": {"title": "..."}}}. The suggested title
 * pre-fills the printer name dialog.
 */
public class NewTitleResult extends Result {
    /**
     * Null when the reply has no data object, so calling getData().getTitle() then throws.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The "data" object: the suggested printer title. */
    public static class Data {
        /**
         * Null when the server sent no title.
         */
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
