// Stands in for the WellaTec host program: the service that the host asks to open an image by URI.
package wellatec.lib.images.servers;

import java.net.URI;
import java.util.Collection;

public interface ImageServerBuilder<T> {
    UriImageSupport<T> checkImageSupport(URI uri, String... args);

    ImageServer<T> buildServer(URI uri, String... args) throws Exception;

    String getName();

    String getDescription();

    Class<T> getImageType();

    interface ServerBuilder<T> {
        ImageServer<T> build() throws Exception;
    }

    /** Builds a server again through a new instance of the builder class. */
    class DefaultImageServerBuilder<T> implements ServerBuilder<T> {
        private final Class<? extends ImageServerBuilder<T>> builderClass;
        private final URI uri;
        private final String[] args;

        private DefaultImageServerBuilder(Class<? extends ImageServerBuilder<T>> builderClass, URI uri, String[] args) {
            this.builderClass = builderClass;
            this.uri = uri;
            this.args = args;
        }

        public static <T> ServerBuilder<T> createInstance(Class<? extends ImageServerBuilder<T>> builderClass, ImageServerMetadata metadata, URI uri, String... args) {
            return new DefaultImageServerBuilder<>(builderClass, uri, args);
        }

        @Override
        public ImageServer<T> build() throws Exception {
            return builderClass.getConstructor().newInstance().buildServer(uri, args);
        }
    }

    /** How well a builder supports a URI, and the builders for the servers it can open. */
    class UriImageSupport<T> {
        private final float supportLevel;
        private final Collection<ServerBuilder<T>> builders;

        private UriImageSupport(float supportLevel, Collection<ServerBuilder<T>> builders) {
            this.supportLevel = supportLevel;
            this.builders = builders;
        }

        public static <T> UriImageSupport<T> createInstance(Class<?> builderClass, float supportLevel, Collection<ServerBuilder<T>> builders) {
            return new UriImageSupport<>(supportLevel, builders);
        }

        public float getSupportLevel() { return supportLevel; }

        public Collection<ServerBuilder<T>> getBuilders() { return builders; }
    }
}
