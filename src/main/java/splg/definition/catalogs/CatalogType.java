package splg.definition.catalogs;

/**
 * Code type of a catalog entry. The name is part of the index key "type_code".
 */
public enum CatalogType {
    ICD,
    CHOP,
    AD
}
