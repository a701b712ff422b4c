// Stands in for the WellaTec host program: a source of image pixels.
package wellatec.lib.images.servers;

import java.net.URI;
import java.util.Collection;

public interface ImageServer<T> {
    ImageServerMetadata getMetadata();

    ImageServerMetadata getOriginalMetadata();

    ImageServerBuilder.ServerBuilder<T> getBuilder();

    Collection<URI> getURIs();

    String getServerType();
}
