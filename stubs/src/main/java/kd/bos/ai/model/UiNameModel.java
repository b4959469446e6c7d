// Stand-in for the host platform: an assistant answer offering items to choose, grouped by app.
package kd.bos.ai.model;

import java.util.List;

public class UiNameModel {
    private final String title;
    private final List<AppItem> appItems;

    public UiNameModel(String title, List<AppItem> appItems) {
        this.title = title;
        this.appItems = appItems;
    }

    public String getTitle() { return title; }

    public List<AppItem> getAppItems() { return appItems; }

    /** One item to choose: its id and shown name. */
    public static class SelectItem {
        private final String id;
        private final String name;

        public SelectItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() { return name; }
    }

    /** The items of one app/form. */
    public static class AppItem {
        private final String appName;
        private final String logo;
        private final String formName;
        private final List<SelectItem> items;

        public AppItem(String appName, String logo, String formName, List<SelectItem> items) {
            this.appName = appName;
            this.logo = logo;
            this.formName = formName;
            this.items = items;
        }

        public String getLogo() { return logo; }

        public List<SelectItem> getItems() { return items; }
    }
}
