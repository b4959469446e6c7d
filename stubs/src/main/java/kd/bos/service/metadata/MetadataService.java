// Stand-in for the host platform: the metadata service interface; the registry hands in MetadataServiceImpl.
package kd.bos.service.metadata;

public interface MetadataService {
    /** The client metadata of a form as JSON: a tree of controls, each {type, id, opk, items}. */
    String loadClientFormMeta(String formId);
}
