// Stand-in for ActionBar-PullToRefresh's Options (shrunk name f): create() is a(), its builder a()/a(int)/a(b_2)/b().
package uk.co.senab.actionbarpulltorefresh.library;

public class f {
    int headerLayout;
    b_2 headerTransformer;

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private final f options = new f();

        /** noMinimize: the header stays until the refresh ends (the only behaviour here). */
        public Builder a() {
            return this;
        }

        public Builder a(int headerLayout) {
            options.headerLayout = headerLayout;
            return this;
        }

        public Builder a(b_2 headerTransformer) {
            options.headerTransformer = headerTransformer;
            return this;
        }

        public f b() {
            return options;
        }
    }
}
