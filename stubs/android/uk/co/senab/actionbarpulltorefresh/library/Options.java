// Stand-in for ActionBar-PullToRefresh's Options and its Builder.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
    int headerLayout;
    DefaultHeaderTransformer headerTransformer;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        /** The header stays until the refresh ends (the only behaviour here). */
        public Builder noMinimize() {
            return this;
        }

        public Builder headerLayout(int headerLayout) {
            options.headerLayout = headerLayout;
            return this;
        }

        public Builder headerTransformer(DefaultHeaderTransformer headerTransformer) {
            options.headerTransformer = headerTransformer;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
