/*
 * Mirrors a printer_tasks message as three nested holders: the outer envelope, Data with the
 * template and its parameters, and Task with the job's own settings. The field names are the JSON
 * keys, snake_case included, so renaming a field changes which key it reads. Data keeps params and
 * template as raw JSON text, which has to be parsed again before the template can be filled.
 * Nothing is validated: a missing object stays null and a missing flag stays false.
 */
package cn.valrano.shop.item;

/**
 * A "printer_tasks" message ({@code PrintOpera.setData}): {@code {"success": ..., "message":
 * "...printer_tasks...", "data": {"task": {"type", "image_url", "no", "auto_print", "voice"},
 * "params": "...", "template": "..."}}}. An "image" task prints the picture at image_url; any
 * other task fills the template with params ({@code FileOutputStyle.sendPrintTask}).
 */
public class PrintTaskItem {
    /**
     * False both when the server reports failure and when the key is absent, since a boolean field
     * defaults to false.
     */
    private boolean success;
    /**
     * Null when the message carries no "data" object, so check it before reading the task.
     */
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The "data" object: the task plus its template and parameters. */
    public static class Data {
        /**
         * Null when "data" has no "task" object; getType and getNo then cannot be reached.
         */
        private Task task;
        /** JSON text of the template parameters (read as a PosParam). */
        private String params;
        /** JSON text of the ticket template, with placeholders filled from params' keys. */
        private String template;

        public Task getTask() {
            return task;
        }

        public void setTask(Task task) {
            this.task = task;
        }

        public String getParams() {
            return params;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public String getTemplate() {
            return template;
        }

        public void setTemplate(String template) {
            this.template = template;
        }

        /** The "task" object. */
        public static class Task {
            /** "image" for a picture task. */
            private String type;
            /**
             * Read for "image" tasks; other tasks leave it unused and often null.
             */
            private String image_url;
            /** Task number, used to skip tasks already printed. */
            private String no;
            /**
             * Both auto_print and voice default to false when the task omits them.
             */
            private boolean auto_print;
            private boolean voice;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getImage_url() {
                return image_url;
            }

            public void setImage_url(String image_url) {
                this.image_url = image_url;
            }

            public String getNo() {
                return no;
            }

            public void setNo(String no) {
                this.no = no;
            }

            public boolean isAuto_print() {
                return auto_print;
            }

            public void setAuto_print(boolean auto_print) {
                this.auto_print = auto_print;
            }

            public boolean isVoice() {
                return voice;
            }

            public void setVoice(boolean voice) {
                this.voice = voice;
            }
        }
    }
}
