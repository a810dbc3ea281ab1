/*
 * Generates the ORMLite table configuration file for the app's persisted model and operation
 * classes, so their DAOs can be built from that file instead of by scanning annotations when the
 * app runs. It runs as a standalone main program, not inside the app.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.syrovia.wtonative.library.operation.FolioArchive;
import com.syrovia.wtonative.library.operation.FolioDownload;
import com.syrovia.wtonative.library.operation.FolioUpdate;
import com.syrovia.wtonative.library.operation.SectionDownload;
import com.syrovia.wtonative.library.operation.SectionUpdate;
import com.syrovia.wtonative.library.preview.FolioPreviewRecord;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.OtherFolioPart;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Every class listed here gets a table entry in the generated file; a persisted class left out
     * of this array gets no entry.
     */
    private static final Class<?>[] CLASSES = new Class[]{
        FolioPreviewRecord.class,
        Folio.class,
        Article.class,
        Section.class,
        OtherFolioPart.class,
        SectionDownload.class,
        FolioDownload.class,
        FolioUpdate.class,
        FolioArchive.class,
        SectionUpdate.class,
        Subscription.class
    };

    public static void main(String[] args) throws Exception {
        // The helper writes one configuration for each class, in this array's order, to the named
        // file.
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
