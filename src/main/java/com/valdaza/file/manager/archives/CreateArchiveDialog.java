/*
 * Builds a dialog where the user names an archive and picks Zip or Tar plus a compression level,
 * then creates an Archive of the given files in the target directory. create() inflates the layout
 * and fills two spinners, and the type spinner's listener swaps the compression spinner's list
 * when the format changes. On OK, the positive listener appends a matching extension and switches
 * to a copy name if the file already exists. It then forwards any listeners set beforehand, maps
 * the compression position to an enum and starts creation.
 */
package com.valdaza.file.manager.archives;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;

import java.io.File;

public class CreateArchiveDialog {
    
    /**
     * arrComprAdapter is replaced with a new adapter each time the format spinner changes, so its
     * contents follow the selected format.
     */
    private ArrayAdapter<String> arrTypeAdapter, arrComprAdapter;
    private Spinner formatSpin, comprSpin;
    private Context mContext;
    private Archive.OnArchiveCreatedListener mOnArchiveCreatedListener;
    private Archive.OnProgressUpdateListener mOnProgressUpdateListener;
    private EditText archiveName;
    /**
     * Directory the archive is written into; its last path segment also serves as the default name
     * when several files are packed.
     */
    private String mArchivePath;
    /**
     * create() reads its length and first element, so it must hold at least one file.
     */
    private File[] mFiles;
    private int mThemeId;
    
    public CreateArchiveDialog(Context context, int themeId, String archivePath, File[] files) {
        mContext = context;
        mThemeId = themeId;
        mArchivePath = archivePath;
        mFiles = files;
    }
    
    public CreateArchiveDialog(Context context, String archivePath, File[] files) {
        this(context, MainUtil.getDialogTheme(), archivePath, files);
    }
    
    public Dialog create() {
        View view = View.inflate(mContext, R.layout.fb_dialog_archive, null);

        archiveName = (EditText) view.findViewById(R.id.archive_name);
        formatSpin = (Spinner) view.findViewById(R.id.archive_type_spinner);
        comprSpin = (Spinner) view.findViewById(R.id.archive_compr_spinner);

        arrTypeAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
                mContext.getResources().getStringArray(R.array.archive_type));
        arrComprAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
                mContext.getResources().getStringArray(R.array.compression_level));

        // With one file the default is that file's name run through
        // FileUtils.getNameWithNoExtension. With several, a target of "/sdcard/Docs" gives "Docs".
        String name = mFiles.length == 1 ? FileUtils.getNameWithNoExtension(mFiles[0].getName())
                : new File(mArchivePath).getName();
        
        archiveName.setText(name);

        arrTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrComprAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        formatSpin.setAdapter(arrTypeAdapter);
        comprSpin.setAdapter(arrComprAdapter);

        formatSpin.setSelection(0);
        // Position 1 of compression_level maps to ZipCompression.Fast in the OK handler below.
        comprSpin.setSelection(1);

        // The listener is attached only after both spinners have adapters, because it replaces the
        // compression spinner's adapter.
        formatSpin.setOnItemSelectedListener(mOnArchiveTypeSelected);

        return new EasyDialog.Builder(mContext, mThemeId)
            .setCanceledOnTouchOutside(true)
            .setIcon(R.drawable.tb_compress)
            .setTitle(R.string.archive_create)
            .setView(view)
            .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.db_ok, mOnPositiveButtonClickListener)
            .create();
    }

    public void setOnArchiveCreatedListener(Archive.OnArchiveCreatedListener listener) {
        mOnArchiveCreatedListener = listener;
    }
    
    public void setOnProgressUpdateListener(Archive.OnProgressUpdateListener listener) {
        mOnProgressUpdateListener = listener;
    }
    
    /**
     * Reads the spinner positions only when OK is pressed, so the final choices are what count,
     * not any earlier selections.
     */
    private DialogInterface.OnClickListener mOnPositiveButtonClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String name = archiveName.getText().toString();
            // Only the exact empty string is rejected, so a name of spaces passes. On rejection a
            // toast is shown and no Archive is built.
            if (name.equals("")) {
                Toast.makeText(mContext, mContext.getString(R.string.dm_please_enter_name), Toast.LENGTH_LONG)
                        .show();
            } else {
                dialog.dismiss();
                Archive.ArchiveType archiveType;
                // Only position 1 means Tar; position 0 and any other value fall through to Zip.
                switch (formatSpin.getSelectedItemPosition()) {
                    case 1:
                        archiveType = Archive.ArchiveType.Tar;
                        
                        // Positions here must match the compression_tar array order and the
                        // TarCompression switch below. For example, "backup" at position 1 becomes
                        // "backup.tar.gz", while "backup.tar.gz" is left unchanged. A position
                        // outside 0 to 3 leaves the name with no extension.
                        switch (comprSpin.getSelectedItemPosition()) {
                            case 0:
                                if (!name.endsWith(".tar")) {
                                    name += ".tar";
                                }
                                break;
                            case 1:
                                if (!name.endsWith(".tar.gz")) {
                                    name += ".tar.gz";
                                }
                                break;
                            case 2:
                                if (!name.endsWith(".tar.bz2")) {
                                    name += ".tar.bz2";
                                }
                                break;
                            case 3:
                                if (!name.endsWith(".tar.lz")) {
                                    name += ".tar.lz";
                                }
                                break;
                        }
                        break;
                    case 0:
                    default:
                        archiveType = Archive.ArchiveType.Zip;
                        
                        // The suffix is added only when missing, so "photos.zip" is not doubled
                        // into "photos.zip.zip".
                        if (!name.endsWith(".zip")) {
                            name += ".zip";
                        }
                        break;
                }
                File archive = new File(mArchivePath, name);
                // The replacement from FileUtils.getCopyName is used as is; it is not checked
                // again for existence here.
                if (archive.exists()) {
                    archive = FileUtils.getCopyName(archive.getAbsolutePath(), "Copy");
                }
                Archive arc = new Archive(mContext, archive, mFiles, archiveType);
                // Listeners set after OK has been pressed are not forwarded, because the Archive
                // is built here.
                if (mOnArchiveCreatedListener != null) {
                    arc.setOnArchiveCreatedListener(mOnArchiveCreatedListener);
                }
                if (mOnProgressUpdateListener != null) {
                    arc.setOnProgressUpdateListener(mOnProgressUpdateListener);
                }
                switch (archiveType) {
                    case Zip:
                        // These positions must follow the compression_level array order: 0 Normal,
                        // 1 Fast, 2 Good, 3 Best, 4 None. Any other position leaves the Archive's
                        // own default.
                        switch (comprSpin.getSelectedItemPosition()) {
                            case 0:
                                arc.setZipCompression(Archive.ZipCompression.Normal);
                                break;
                            case 1:
                                arc.setZipCompression(Archive.ZipCompression.Fast);
                                break;
                            case 2:
                                arc.setZipCompression(Archive.ZipCompression.Good);
                                break;
                            case 3:
                                arc.setZipCompression(Archive.ZipCompression.Best);
                                break;
                            case 4:
                                arc.setZipCompression(Archive.ZipCompression.None);
                                break;
                        }
                        break;
                    case Tar:
                        // Mirrors the suffix switch above. Position 2, for example, both appends
                        // ".tar.bz2" and selects BZip2, so the two switches must be changed
                        // together.
                        switch (comprSpin.getSelectedItemPosition()) {
                            case 0:
                                arc.setTarCompression(Archive.TarCompression.None);
                                break;
                            case 1:
                                arc.setTarCompression(Archive.TarCompression.GZip);
                                break;
                            case 2:
                                arc.setTarCompression(Archive.TarCompression.BZip2);
                                break;
                            case 3:
                                arc.setTarCompression(Archive.TarCompression.Lzma);
                                break;
                        }
                        break;
                }
                // Runs only after the dialog has been dismissed and the type, name and compression
                // have all been applied.
                arc.create();
            }
        }
        
    };
    
    /**
     * Position 0 loads compression_level and selects index 0 (Normal). Position 1 loads
     * compression_tar and selects index 1, which the OK handler reads as GZip with ".tar.gz".
     * Other positions leave the list unchanged.
     */
    private AdapterView.OnItemSelectedListener mOnArchiveTypeSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            if (position == 0) {
                arrComprAdapter = new ArrayAdapter<String>(mContext,
                        android.R.layout.simple_spinner_item, mContext
                                .getResources().getStringArray(
                                        R.array.compression_level));
                arrComprAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                comprSpin.setAdapter(arrComprAdapter);
                // A fresh adapter discards the earlier selection, so one is set explicitly after
                // each swap.
                comprSpin.setSelection(0);
            } else if (position == 1) {
                arrComprAdapter = new ArrayAdapter<String>(mContext,
                        android.R.layout.simple_spinner_item, mContext
                                .getResources().getStringArray(
                                        R.array.compression_tar));
                arrComprAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                comprSpin.setAdapter(arrComprAdapter);
                comprSpin.setSelection(1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            
        }
        
    };

    /**
     * Each call runs create() again, which inflates a new view and rebinds the spinner and name
     * fields to it, so the fields always refer to the latest dialog.
     */
    public void show() {
        create().show();
    }

}
