/*
 * Callback interface for grouping events: files loaded, Falldaten read, groups updated, codes
 * added or removed, a LeistungGroups result, Falldaten with its OutputBuilder, and a reset.
 * Implementers must supply all eight methods, or extend GroupingListenerAdapter and override only
 * some.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;

import splg.data.falldaten.Falldaten;

public interface GroupingListener {

    void onFilesLoaded(File codefile, File listfile, String listVersion, File falldatenDir);
    void onFalldaten(Falldaten falldaten);
    void onGroupsUpdated(Collection errors, Collection controllingLgs);
    void onCodesAdded(Collection newCodes, Collection set);
    void onCodesRemoved(Collection removedCodes, Collection set);
    void onGroup(LeistungGroups groups);
    void onFalldatenWithContext(Falldaten falldaten, OutputBuilder result);
    void onReset();
}
