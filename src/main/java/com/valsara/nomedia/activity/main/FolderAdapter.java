/*
 * Shows the app model's folder tree as a flat, indented RecyclerView list of storage roots and
 * subfolders. Each row has an expand arrow, a mark switch and status indicators. On attach, the
 * adapter waits on the model's scanning state. When a false value arrives, it copies
 * getDirListView into folderList, replaces that first observer with three others, and redraws
 * everything. After that, expand or collapse results drive range inserts and removals, position
 * events redraw one row, and every scanning-state value refills and redraws the list. Row taps
 * call into the model, and the model reports changes back through those observed streams.
 */
package com.valsara.nomedia.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.common.live.LiveEvent;
import app.folder.tree.AppModel;
import app.folder.tree.AppModelKt;
import app.folder.tree.DocumentFolder;
import app.folder.tree.FolderLoadResult;
import app.storage.DocumentUris;
import app.storage.StorageManagerKt;
import app.storage.StorageRoots;

import com.valsara.nomedia.R;
import com.valsara.nomedia.activity.folderContent.FolderContentActivity;
import com.valsara.nomedia.application.StorageActivationKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final
    class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder>
{

    private final FragmentActivity activity;
    private final AppModel model;
    /**
     * Used to decide whether a root path is removable storage, and whether the app has write
     * access to it.
     */
    private final StorageRoots storageHelper;
    private final Drawable collapsedIcon;
    private final Drawable expandedIcon;
    /**
     * Horizontal indent in pixels per tree level: half the collapsed arrow's intrinsic width. For
     * example, a 48 px arrow gives 24 px per level.
     */
    private final int indentWidth;
    /**
     * Snapshot of model.getDirListView(). It is refilled before every notify call so positions match
     * what RecyclerView expects.
     */
    private final ArrayList<DocumentFolder> folderList;
    /**
     * Listens to the scanning state only from attach until the first false value.
     * registerObservers then removes it.
     */
    private final LiveEvent folderObserver;
    /**
     * Receives expand and collapse results. Registered in registerObservers.
     */
    private final LiveEvent<FolderLoadResult> stateObserver;
    /**
     * Receives single row positions to redraw. Registered in registerObservers.
     */
    private final LiveEvent<Integer> levelObserver;
    /**
     * Replaces folderObserver on the scanning state, so that every later value rebuilds the whole
     * list.
     */
    private final LiveEvent<Boolean> refreshObserver;

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position)
    {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Reads from the snapshot rather than the model, so the positions match the last notify
        // call.
        DocumentFolder bean = this.folderList.get(position);
        Intrinsics.checkNotNullExpressionValue(bean, "folderList[position]");
        holder.bind(bean);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType)
    {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only to supply layout params.
        View view = LayoutInflater.from(activity)
            .inflate(R.layout.item_folder, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new FolderViewHolder(view);
    }

    public final FragmentActivity getActivity()
    {
        return activity;
    }

    @Override
    public int getItemCount()
    {
        return folderList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        // Only the start-up observer is attached here. The list stays empty (getItemCount is 0)
        // until the scanning state reports false.
        model.getScanningState().observe(activity, folderObserver);
    }

    /**
     * Chooses external or internal storage activation, depending on whether the folder's path is
     * on removable storage. If the activation call returns null, it throws
     * IllegalArgumentException.
     */
    private final void requirePermissions(DocumentFolder folder)
    {

        boolean requested;
        if (storageHelper.isRemovablePath(DocumentUris.INSTANCE
            .singleUriToPath(folder.getDocument().getUri()))) {
            requested = StorageActivationKt.activateExternalStorage(activity) != null;
        }
        else {
            requested = StorageActivationKt.activateInternalStorage(activity) != null;
        }

        if (!requested) {
            String errMsg = "Permissions exist";
            throw new IllegalArgumentException(errMsg.toString());
        }
    }

    /**
     * Switches from the start-up observer to the steady-state observers. The snapshot is filled
     * before notifyDataSetChanged, so RecyclerView sees the new count. folderObserver is removed
     * before refreshObserver is added, so the one-time start-up handler does not run again.
     */
    private final void registerObservers()
    {
        folderList.clear();
        folderList.addAll(model.getDirListView());
        // Only releases spare capacity; the contents are unchanged.
        folderList.trimToSize();
        model.getScanningState().removeObserver(folderObserver);
        model.getExpandResults().observe(activity, stateObserver);
        model.getPositionEvents().observe(activity, levelObserver);
        model.getScanningState().observe(activity, refreshObserver);
        notifyDataSetChanged();
    }

    /**
     * Both arrow drawables must load. The checkNotNull calls fail straight away if either resource
     * is missing, before any field that depends on them is set.
     */
    public FolderAdapter(FragmentActivity act)
    {
        Intrinsics.checkNotNullParameter(act, "activity");
        activity = act;
        model = AppModelKt.getAppModel(act);
        storageHelper = StorageManagerKt.getStorageManager(act);
        Drawable drawable = ContextCompat.getDrawable(this.activity,
            R.drawable.action_collapsed);
        Intrinsics.checkNotNull(drawable);
        Intrinsics.checkNotNullExpressionValue(drawable,
            "ContextCompat.getDrawabl…wable.action_collapsed)!!");
        collapsedIcon = drawable;
        Drawable drawable2 = ContextCompat.getDrawable(this.activity,
            R.drawable.action_expanded);
        Intrinsics.checkNotNull(drawable2);
        Intrinsics.checkNotNullExpressionValue(drawable2,
            "ContextCompat.getDrawabl…awable.action_expanded)!!");
        expandedIcon = drawable2;
        indentWidth = collapsedIcon.getIntrinsicWidth() / 2;
        folderList = new ArrayList<DocumentFolder>();

        final class PermissionCallback extends Lambda
            implements Function1 {

            PermissionCallback()
            {
                super(1);
            }

            /**
             * A false scanning value means the scan is done, so the adapter fills and starts
             * observing. A true value is ignored, and the list stays empty while scanning.
             */
            public void handle(boolean value)
            {
                if (!value) {
                    registerObservers();
                }
            }

            @Override
            public Object invoke(Object obj)
            {
                this.handle((boolean)obj);
                return Unit.INSTANCE;
            }
        }

        folderObserver = new LiveEvent(new PermissionCallback());

        final class FolderStateCallback extends Lambda
            implements Function1 {

            FolderStateCallback()
            {
                super(1);
            }

            /**
             * The snapshot is refilled before the range notifications, so the item count matches.
             * Example: collapsing a row at position 3 that had 5 visible descendants removes
             * positions 4 through 8; expanding inserts the same range.
             */
            public void handle(FolderLoadResult update)
            {
                Intrinsics.checkNotNullParameter(update, "it");
                folderList.clear();
                folderList.addAll(model.getDirListView());
                folderList.trimToSize();

                if (update.getCollapsed()) {
                    notifyItemRangeRemoved(update.getPosition() + 1, update.getCount());
                }
                else {
                    notifyItemRangeInserted(update.getPosition() + 1, update.getCount());
                }

                // Redraws the parent row itself, so its arrow switches between the expanded and
                // collapsed icons.
                notifyItemChanged(update.getPosition());
            }

            @Override
            public Object invoke(Object obj)
            {
                this.handle((FolderLoadResult)obj);
                return Unit.INSTANCE;
            }
        }

        stateObserver = new LiveEvent<FolderLoadResult>(new FolderStateCallback());

        final class PositionCallback extends Lambda
            implements Function1 {

            PositionCallback()
            {
                super(1);
            }

            public void handle(int position)
            {
                // The snapshot is not refilled here. Only the row's content is updated, not the
                // number of rows.
                notifyItemChanged(position);
            }

            @Override
            public Object invoke(Object obj)
            {
                this.handle(((Number)obj).intValue());
                return Unit.INSTANCE;
            }
        }

        levelObserver = new LiveEvent<Integer>(new PositionCallback());

        final class RefreshCallback extends Lambda
            implements Function1 {

            RefreshCallback()
            {
                super(1);
            }

            /**
             * The boolean is ignored. Every scanning-state emission, true or false, rebuilds the
             * snapshot and redraws every row.
             */
            public void handle(boolean value)
            {
                FolderAdapter.this.folderList.clear();
                FolderAdapter.this.folderList.addAll(FolderAdapter.this.model.getDirListView());
                FolderAdapter.this.folderList.trimToSize();
                FolderAdapter.this.notifyDataSetChanged();
            }

            @Override
            public Object invoke(Object obj)
            {
                this.handle((boolean)obj);
                return Unit.INSTANCE;
            }
        }

        refreshObserver = new LiveEvent<Boolean>(new RefreshCallback());
    }

    /**
     * Caches one row's views. folderBean is the bean most recently bound; the click listeners act
     * on it, and the asynchronous mark callback compares against it.
     */
    public final class FolderViewHolder extends RecyclerView.ViewHolder
    {

        private final View levelView;
        private final ImageView itemTypeIcon;
        private final ImageView openCloseMark;
        private final TextView folderName;
        private final View markProgress;
        private final View checkMark;
        private final SwitchCompat switchButton;
        /**
         * Null until the first bind. It is replaced on each rebind when RecyclerView recycles the
         * holder.
         */
        private DocumentFolder folderBean;

        public final void bind(DocumentFolder dirBean)
        {
            Intrinsics.checkNotNullParameter(dirBean, "dirBean");
            folderBean = dirBean;

            Intrinsics.checkNotNullExpressionValue(levelView, "levelView");
            ViewGroup.LayoutParams layoutParams = levelView.getLayoutParams();
            // Indent width is level times indentWidth. A root (level 0) gets zero width, and level
            // 3 with a 24 px step gets 72 px.
            layoutParams.width = folderBean.getLevel() * indentWidth;
            levelView.setLayoutParams(layoutParams);

            // a root item keeps its mark visible until its children are loaded
            int visibility;
            if (folderBean.getLevel() == 0 && !folderBean.getChildrenLoaded()) {
                visibility = 0;
            }
            else {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the arrow's space, so
                // folder names stay aligned whether or not a row can expand.
                visibility = folderBean.hasChildren() ? 0 : 4;
            }
            openCloseMark.setVisibility(visibility);

            openCloseMark.setImageDrawable(folderBean.getExpanded() ?
                expandedIcon : collapsedIcon);

            // Subfolders show their document name. Roots instead show a storage icon and a fixed
            // label, chosen by whether their path is internal storage.
            if (folderBean.getLevel() > 0) {
                itemTypeIcon.setImageResource(R.drawable.folder);
                folderName.setText(folderBean.getDocument().getName());
            }
            else {
                Context context = itemView.getContext();
                DocumentUris uris = DocumentUris.INSTANCE;
                String path = uris.singleUriToPath(folderBean.getDocument().getUri());
                int storageName;
                if (StorageManagerKt.getStorageManager(context)
                    .isInternalPath(path)) {
                    itemTypeIcon.setImageResource(R.drawable.internal_memory);
                    storageName = R.string.InternalStorage;
                }
                else {
                    itemTypeIcon.setImageResource(R.drawable.external_memory);
                    storageName = R.string.ExternalStorage;
                }
                folderName.setText(storageName);
            }

            // While getVisible() is false, the switch is hidden, non-root rows show the progress
            // view, and the check view follows getSelected(). Otherwise the progress and check
            // views are hidden.
            if (!folderBean.getVisible()) {
                switchButton.setVisibility(4);
                if (folderBean.getLevel() > 0) {
                    markProgress.setVisibility(0);
                }

                checkMark.setVisibility(!folderBean.getSelected() ? 4 : 0);
            }
            else {
                markProgress.setVisibility(4);
                checkMark.setVisibility(4);
                // Roots and checked rows never show the switch.
                switchButton.setVisibility(folderBean.getLevel() == 0
                    || folderBean.getChecked() ? 4 : 0);
            }

            // Checked rows get the inherited colour and return early, so no mark query is made for
            // them.
            if (folderBean.getChecked()) {
                folderName.setTextColor(ContextCompat.getColor(FolderAdapter.this.getActivity(), R.color.folderInherited));
                return;
            }

            // The name stays in the unknown colour until isMarkedU reports a result.
            folderName.setTextColor(ContextCompat.getColor(FolderAdapter.this.getActivity(), R.color.folderUnknown));
            AppModel appModel = model;

            // Receives the marked state for a bean. It updates the switch and the name colour to
            // marked or unmarked.
            final class BindCallback extends Lambda implements Function2 {

                BindCallback()
                {
                    super(2);
                }

                public void handle(DocumentFolder bean, boolean value)
                {
                    Intrinsics.checkNotNullParameter(bean, "bean");
                    // Identity check for recycled holders. If this holder was rebound to a
                    // different bean before the answer arrived, the stale answer is dropped.
                    if (bean != folderBean) {
                        return;
                    }

                    SwitchCompat switchView = switchButton;
                    Intrinsics.checkNotNullExpressionValue(switchView, "switchBtn");
                    switchView.setChecked(value);
                    folderName.setTextColor
                        (ContextCompat.getColor(FolderAdapter.this.getActivity(), (value ?
                        R.color.folderMarked : R.color.folderUnmarked)));
                }


                @Override
                public Object invoke(Object o1, Object o2)
                {
                    handle((DocumentFolder) o1, (boolean)o2);
                    return Unit.INSTANCE; }
            }

            appModel.isMarkedU(folderBean, new BindCallback());
        }

        public FolderViewHolder(View folderView)
        {
            super(folderView);
            Intrinsics.checkNotNullParameter(folderView, "folderView");
            this.levelView = folderView.findViewById(R.id.level);
            View found = (View) folderView.findViewById
                (R.id.itemType);
            this.itemTypeIcon = (ImageView)found;
            found = folderView.findViewById(R.id.OpenCloseMark);
            ImageView markView = (ImageView)found;
            // For roots, write access is checked first; without it, permissions are requested and
            // nothing else happens. A root with no children is only marked as loaded and then
            // rebound. Everything else toggles expansion in the model.
            markView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view)
                {
                    if (FolderAdapter.FolderViewHolder.this.folderBean.getLevel() == 0) {
                        if (!FolderAdapter.this.storageHelper.hasWriteAccess(DocumentUris.INSTANCE
                            .uriToPath(FolderAdapter.FolderViewHolder.this.folderBean.getDocument().getUri()))) {
                            FolderAdapter.this.requirePermissions
                                (FolderAdapter.FolderViewHolder.this.folderBean);
                            return;
                        }

                        if (!FolderAdapter.FolderViewHolder.this
                            .folderBean.hasChildren()) {
                            // Once children are marked loaded, the level-0 override in bind no
                            // longer applies. The rebind then hides the arrow, because
                            // hasChildren() is false.
                            FolderAdapter.FolderViewHolder.this
                                .folderBean.setChildrenLoaded(true);
                            FolderAdapter.FolderViewHolder.this
                                .bind(FolderAdapter.FolderViewHolder.this
                                .folderBean);
                            return;
                        }
                    }

                    // The model reports the outcome through getExpandResults, which
                    // FolderStateCallback turns into the range notifications.
                    FolderAdapter.this.model.
                        toggleOpenCloseFolderStateU(FolderAdapter.FolderViewHolder.this.folderBean);
                }

            });
            found = markView;
            this.openCloseMark = (ImageView)found;
            this.folderName = (TextView)folderView.findViewById(R.id.folderName);
            this.markProgress = folderView.findViewById(R.id.markProgress);
            int checkId = R.id.check;
            View checkView = folderView.findViewById(checkId);
            this.checkMark = checkView;
            SwitchCompat switchView = (SwitchCompat)folderView.findViewById(R.id.switchBtn);
            // Shows a pending state straight away: the switch and check view are hidden, and
            // non-root rows show progress. The model is then asked to toggle the folder's marks. A
            // later rebind restores the final state.
            switchView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view)
                {
                    Intrinsics.checkNotNullExpressionValue(view, "it");
                    view.setVisibility(4);
                    if (FolderAdapter.FolderViewHolder.this.folderBean.getLevel() > 0) {
                        view = FolderAdapter.FolderViewHolder.this.markProgress;
                        Intrinsics.checkNotNullExpressionValue(view, "markProgress");
                        view.setVisibility(0);
                    }

                    view = FolderAdapter.FolderViewHolder.this.checkMark;
                    Intrinsics.checkNotNullExpressionValue(view, "checkMark");
                    view.setVisibility(4);
                    FolderAdapter.this.model.toggleFolderMarks(FolderAdapter.FolderViewHolder.this.folderBean);
                }
            });
            this.switchButton = switchView;
            // The document is handed over through a static setter on FolderContentActivity's
            // companion, because the intent carries no extras. Returning true consumes the long
            // press.
            folderView.setOnLongClickListener((View.OnLongClickListener) (new View.OnLongClickListener() {
                public final boolean onLongClick(View view)
                {
                    View holderView = FolderAdapter.FolderViewHolder.this.itemView;
                    Intrinsics.checkNotNullExpressionValue(holderView, "itemView");
                    Context context = holderView.getContext();
                    Intent intent = new Intent(context, FolderContentActivity.class);
                    FolderContentActivity.companion.setPendingDoc(FolderAdapter.FolderViewHolder.this.folderBean.getDocument());
                    view = FolderAdapter.FolderViewHolder.this.itemView;
                    Intrinsics.checkNotNullExpressionValue(view, "itemView");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(view.getContext(),
                        R.anim.slide_in_right, R.anim.slide_out_left);
                    Intrinsics.checkNotNullExpressionValue(options, "ActivityOptionsCompat.ma…ut_left\n                )");
                    holderView = FolderAdapter.FolderViewHolder.this.itemView;
                    Intrinsics.checkNotNullExpressionValue(holderView, "itemView");
                    holderView.getContext().startActivity(intent, options.toBundle());
                    return true;
                }
            }));
        }
    }
}
