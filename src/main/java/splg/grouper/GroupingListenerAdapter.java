/*
 * Implements every GroupingListener callback with an empty body, so a subclass overrides only the
 * events it needs and ignores the rest. No method keeps state or returns a value, so calling any
 * of them has no effect.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;

import splg.data.falldaten.Falldaten;

public class GroupingListenerAdapter implements GroupingListener{

    @Override
    public void onFilesLoaded(File codefile, File listfile, String listVersion, File falldatenDir) {
    }

    @Override
    public void onFalldaten(Falldaten falldaten) {
    }

    @Override
    public void onGroupsUpdated(Collection errors, Collection controllingLgs) {
    }

    @Override
    public void onCodesAdded(Collection newCodes, Collection set) {
    }

    @Override
    public void onCodesRemoved(Collection removedCodes, Collection set) {
    }

    @Override
    public void onGroup(LeistungGroups groups) {
    }

    @Override
    public void onFalldatenWithContext(Falldaten falldaten, OutputBuilder result) {
    }

    @Override
    public void onReset() {
    }
}
