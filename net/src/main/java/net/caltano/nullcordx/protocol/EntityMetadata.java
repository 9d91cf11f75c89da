package net.caltano.nullcordx.protocol;

import lombok.Data;

/**
 * One entity metadata entry: where it goes, its field type and its value.
 */
@Data
public class EntityMetadata {

    /**
     * Index and field type are resolved to numbers per protocol, and the value writes itself.
     */
    private final EntityMetadataIndexType indexType;
    private final EntityMetadataFieldType fieldType;
    private final Metadata metadata;
}
