/*
 * RenderScript wrapper for a script loaded from a raw resource id, with one entry point for its
 * root kernel in generated-class form.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Written by hand in the shape the RenderScript compiler gives the class generated from sepia.rs.
 * That source is not in the tree and R.raw.sepia is a placeholder file, not compiled bitcode, so this
 * class cannot run a kernel. It exists so SepiaFilter compiles; SepiaFilter.filter() never
 * takes the RenderScript path.
 */
public class ScriptC_sepia extends ScriptC {

    /**
     * Slot number by which ScriptC.forEach reaches the root kernel.
     */
    private static final int mExportForEachIdx_root = 0;

    public ScriptC_sepia(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        // Null launch options leave no subrange set, so the whole allocation is processed.
        forEach(mExportForEachIdx_root, ain, aout, null);
    }
}
