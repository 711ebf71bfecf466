/*
 * Drives the font list screen: createBinding inflates the layout and checks every required view,
 * then onViewCreated wires the toolbar menu, a debounced search pipeline, window insets, a
 * header-plus-fonts adapter, swipe-to-refresh and the click listeners, and last launches the
 * adapter loader. The view model is reached through viewModelHolder, which the constructor builds
 * from a lazily resolved owner chain that starts at this fragment. Work tied to the view, such as
 * search collection and adapter loading, runs in the view lifecycle's scope, while font selection
 * and filter results run in the view model's scope and so outlive the view. isListAtTop,
 * isLoadingOrEmpty and tryStartActivity are public helpers that read the binding, read the view
 * model state, or start an activity without throwing.
 */
package com.galrario.fontpicker.ui.screen.list;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.insets.ProtectionLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.galrario.fontpicker.R;
import com.galrario.fontpicker.ui.screen.list.component.BadgeView;
import com.galrario.fontpicker.ui.screen.list.component.BoundedRecyclerView;
import com.galrario.fontpicker.ui.screen.list.component.ListSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.LazyThreadSafetyMode;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;

import unnamed.LayoutChangeListener;
import unnamed.ErrorBinding;
import unnamed.Helpers;
import unnamed.SearchCollector;
import unnamed.FilterCollector;
import unnamed.ElevationOverlayProvider;
import unnamed.ItemAnimator;
import unnamed.SearchExpandListener;
import unnamed.RefreshLayoutBase;
import unnamed.AdapterLoader;
import unnamed.RecyclerLayoutManager;
import unnamed.CoroutineLauncher;
import unnamed.ThrowHelper;
import unnamed.FilterState;
import unnamed.ViewProtection;
import unnamed.ListViewModel;
import unnamed.SelectFont;
import unnamed.BufferedFlow;
import unnamed.FontListAdapter;
import unnamed.FilterResult;
import unnamed.BaseFragment;
import unnamed.ViewBinding;
import unnamed.ResultLauncher;
import unnamed.OwnerProvider;
import unnamed.ViewModelStoreProvider;
import unnamed.SortState;
import unnamed.FilterResultListener;
import unnamed.PreviewContext;
import unnamed.InsetsListener;
import unnamed.LazyFactory;
import unnamed.ConcatAdapter;
import unnamed.DependencyContainer;
import unnamed.FlowTransform;
import unnamed.DefaultAnimator;
import unnamed.Themes;
import unnamed.ScopeProvider;
import unnamed.InsetsHelper;
import unnamed.Dimens;
import unnamed.HeaderAdapter;
import unnamed.AppBarOffsetListener;
import unnamed.FlowMapper;
import unnamed.Failure;
import unnamed.ListLambda;
import unnamed.ResultUtils;
import unnamed.ListActionHandler;
import unnamed.FontSelectionListener;
import unnamed.FragmentListBinding;
import unnamed.ClickListener;
import unnamed.FlowEmitter;
import unnamed.ItemClickListener;
import unnamed.RecyclerAdapter;
import unnamed.ViewBinder;
import unnamed.BackDispatcher;
import unnamed.FontItem;
import unnamed.ListUiState;
import unnamed.SearchDebounce;
import unnamed.SearchTextSource;
import unnamed.LazyDelegate;
import unnamed.LaunchBlock;
import unnamed.BackCallback;

/**
 * The binding field comes from BaseFragment and is cast to FragmentListBinding at each use, so it
 * must hold the object createBinding returns before onViewCreated or the helpers below run. Both
 * listener callbacks, onFilterResult and onFontSelected, hand their work to the view model rather
 * than touching views.
 */
public final class ListFragment extends BaseFragment<FragmentListBinding> implements FilterResultListener, FontSelectionListener {
    /**
     * Assigned once, in the static initializer at the end of the class. Uri.parse only parses the
     * string, so loading the class does not touch storage.
     */
    public static final Uri fontsFolderUri;

    /**
     * Built in the constructor from ListViewModel's Kotlin class and two providers that share one
     * lazy owner; getViewModel reads it and casts the value to ListViewModel.
     */
    public final DependencyContainer viewModelHolder;
    /**
     * Created with LazyThreadSafetyMode.NONE, so its initializer has no locking and must be first
     * read from a single thread.
     */
    public final LazyDelegate lazyDelegate;
    /**
     * The same object is also added to the inherited observers list in the constructor, before it
     * is stored here.
     */
    public final ResultLauncher activityResultLauncher;

    /**
     * Starts true for every new fragment instance, because the constructor sets it.
     */
    public boolean isFirstLoad;
    public boolean isSearchExpanded;
    /**
     * Null until onViewCreated inflates the toolbar menu and looks up R.id.clear_cache; the search
     * expand listener receives the same item.
     */
    public MenuItem clearCacheItem;

    /**
     * Builds the view model access chain without touching any view, so it is safe to run before
     * attachment. backStackOwner wraps this fragment, parentOwner wraps backStackOwner, and one
     * lazy over parentOwner feeds both the store provider and the factory provider. Because a
     * Kotlin lazy computes its value once, both providers see the same owner object.
     */
    public ListFragment() {
        ListLambda factory = new ListLambda(this, (byte) 1);
        OwnerProvider backStackOwner =
                new OwnerProvider(this, (byte) 6);

        OwnerProvider parentOwner =
                new OwnerProvider(backStackOwner, (byte) 7);

        // NONE skips synchronisation for both lazies built here; each must be first read from one
        // thread.
        LazyThreadSafetyMode lazyDelegateMode = LazyThreadSafetyMode.NONE;
        LazyDelegate viewModelStoreOwner =
                LazyFactory.lazy(lazyDelegateMode, parentOwner);
        // getViewModel casts the container's value to ListViewModel, so this class and that cast
        // must name the same type.
        KClass modelClass = Reflection.getOrCreateKotlinClass(ListViewModel.class);
        ViewModelStoreProvider storeProvider =
                new ViewModelStoreProvider(viewModelStoreOwner, (byte) 6);

        ViewModelStoreProvider factoryProvider =
                new ViewModelStoreProvider(viewModelStoreOwner, (byte) 7);

        // Argument order is class, store provider, factory, then factory provider; the factory
        // here is the ListLambda built first.
        viewModelHolder =
                new DependencyContainer(modelClass, storeProvider, factory,
                        factoryProvider);

        ListLambda listLambda = new ListLambda(this, (byte) 2);
        lazyDelegate = LazyFactory.lazy(lazyDelegateMode, listLambda);
        ResultLauncher resultLauncher = new ResultLauncher();
        // observers is inherited from the base class; adding the launcher here registers it during
        // construction, earlier than any lifecycle callback.
        observers.add(resultLauncher);
        activityResultLauncher = resultLauncher;
        isFirstLoad = true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base fragment's own set-up is done before the back
        // callback is added.
        super.onCreate(savedInstanceState);

        // requireActivity throws IllegalStateException when the fragment is not attached; onCreate
        // runs only after attachment.
        BackDispatcher backDispatch = requireActivity().getOnBackPressedDispatcher();
        BackCallback callback = new BackCallback(this);
        // The back callback is added in onCreate, so it is registered once per fragment instance
        // rather than once per created view. It is removed when the fragment is destroyed.
        backDispatch.addCallback(this, callback);
    }

    /**
     * Runs once per created view, after createBinding has produced the binding. Order matters in
     * two places: the adapter is attached to the list before the loader coroutine at the end is
     * launched, and the app bar height is read only once the bar has been laid out.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        MaterialToolbar toolbar = ((FragmentListBinding) binding).toolbar;
        toolbar.setTitle(getString(R.string.app_name));
        // inflateMenu adds the items to the toolbar's menu, and the findItem calls below read them
        // by ID; findItem returns null for an ID the menu lacks.
        toolbar.inflateMenu(R.menu.font_list_appbar_menu);
        Menu toolbarMenu = toolbar.getMenu();
        clearCacheItem = toolbarMenu.findItem(R.id.clear_cache);
        MenuItem customPreviewText = toolbarMenu.findItem(R.id.custom_preview_text);
        MenuItem searchItem = toolbarMenu.findItem(R.id.search);
        // The expand listener gets the clear cache and custom preview items together with this
        // fragment, so search expansion can act on the other toolbar items.
        searchItem.setOnActionExpandListener(new SearchExpandListener(clearCacheItem, customPreviewText, this));
        // getActionView can return null, so the whole search pipeline is built only when the menu
        // item actually carries a SearchView.
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // The instanceof test alone lets the cast go ahead only for a LinearLayout; a
            // LayoutTransition then animates children as they appear or disappear inside the
            // search bar.
            ViewGroup searchBarView = (ViewGroup) searchView.findViewById(R.id.search_bar);
            if (searchBarView != null && (searchBarView instanceof LinearLayout)) {
                ((LinearLayout) searchBarView).setLayoutTransition(new LayoutTransition());
            }
            // SearchView caps its width by default; Integer.MAX_VALUE lets the expanded view take
            // the full toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);

            // Query text from searchView is the source of the flow built below.
            SearchTextSource searchTextSource = new SearchTextSource((byte) 1,
                    null, searchView);

            // The text flow is buffered with Channel.BUFFERED and BufferOverflow.SUSPEND, so a
            // fast typist makes the producer wait rather than drop text, and SearchDebounce is
            // applied after that buffer.
            FlowTransform afterDebounce = new FlowTransform(new SearchDebounce((byte) 6),
                    new BufferedFlow(searchTextSource, EmptyCoroutineContext.INSTANCE, Channel.BUFFERED, BufferOverflow.SUSPEND), null);

            // The debounced flow is mapped and then collected by a SearchCollector that holds this
            // fragment.
            FlowEmitter collectLatest = new FlowEmitter(new FlowMapper(afterDebounce, (byte) 3),
                    new SearchCollector(this, null, (byte) 0), (byte) 2);

            // Launched in the view lifecycle's scope, so collection stops when the view is
            // destroyed and a new pipeline is built for the next view.
            CoroutineLauncher.launch(ScopeProvider.lifecycleScope(getViewLifecycleOwner()),
                    null, null, new LaunchBlock((byte) 5, null, collectLatest), 3);
        }

        MaterialToolbar insetsToolbar = ((FragmentListBinding) binding).toolbar;
        // Four views get their own InsetsListener, each with a different tag: the toolbar, the
        // font list, the download button and the root layout.
        InsetsListener toolbarInsets = new InsetsListener((byte) 20);
        InsetsHelper.setInsetsListener(insetsToolbar, toolbarInsets);

        InsetsHelper.setInsetsListener(
                ((FragmentListBinding) binding).fontList, new InsetsListener((byte) 23)
        );

        InsetsHelper.setInsetsListener(
                ((FragmentListBinding) binding).downloadFavouriteFonts, new InsetsListener((byte) 21)
        );

        InsetsHelper.setInsetsListener(
                ((FragmentListBinding) binding).rootLayout, new InsetsListener((byte) 22)
        );


        // Colour the system bar protection like an elevated surface
        ProtectionLayout protectionLayout = ((FragmentListBinding) binding).protectionLayout;
        // The elevated colour is worked out from the current context's theme and resources each
        // time a view is created.
        Context context = requireContext();
        Resources resources = context.getResources();
        // getDimension returns pixels, so the elevation passed to overlay is already scaled for
        // the screen density.
        float elevation = resources.getDimension(R.dimen.m3_sys_elevation_level2);
        ElevationOverlayProvider overlayProvider = new ElevationOverlayProvider(context);
        int startColor = Themes.resolveColor(context, R.attr.colorSurface, 0);
        // overlay receives the resolved colorSurface and the level-2 elevation; its result is the
        // single colour given to the protection.
        int elevatedSurface = overlayProvider.overlay(startColor, elevation);
        ViewProtection protection = new ViewProtection(elevatedSurface);
        // The protection layout receives a list holding exactly one protection.
        List protections = Helpers.listOf(protection);
        protectionLayout.setProtections(protections);


        PreviewContext previewContext = new PreviewContext(requireContext());
        // filters and sort are read once with getValue from the activity's shared view model, so
        // the adapter starts from the values current when the view was created.
        FilterState filterState = (FilterState) Helpers.sharedViewModel(requireActivity()).filters.getValue();
        SortState sortState = (SortState) Helpers.sharedViewModel(requireActivity()).sort.getValue();
        // Row clicks go to an ItemClickListener that holds this fragment.
        ItemClickListener itemClickListener = new ItemClickListener(this, (byte) 26);
        FontListAdapter fontListAdapter = new FontListAdapter(previewContext, filterState, sortState, itemClickListener);
        fontListAdapter.setMode(2);


        RecyclerView fontList = ((FragmentListBinding) binding).fontList;
        // A LinearLayoutManager is set here, which isListAtTop relies on when it casts the layout
        // manager.
        fontList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // HeaderAdapter comes first, so the header sits at adapter position 0 and fonts start at
        // position 1.
        RecyclerAdapter[] adapters = new RecyclerAdapter[]{
                new HeaderAdapter(), fontListAdapter
        };
        ConcatAdapter concatAdapter = new ConcatAdapter(adapters);
        fontList.setAdapter(concatAdapter);


        // Change animations are turned off only when the list's animator is a DefaultAnimator; any
        // other animator, or none, is left as it is.
        ItemAnimator itemAnimator = fontList.getItemAnimator();
        DefaultAnimator defaultAnimator;
        if (itemAnimator instanceof DefaultAnimator) {
            defaultAnimator = (DefaultAnimator) itemAnimator;
        } else {
            defaultAnimator = null;
        }

        if (defaultAnimator != null) {
            defaultAnimator.supportsChangeAnimations = false;
        }


        // The app bar's listener list is read and, when null, created and stored on the bar, so
        // the add below always has a list.
        ArrayList offsetListeners = ((FragmentListBinding) binding).appbar.listeners;
        if (offsetListeners == null) {
            offsetListeners = new ArrayList();
            ((FragmentListBinding) binding).appbar.listeners = offsetListeners;
        }

        AppBarOffsetListener offsetChangedListener = new AppBarOffsetListener(this);
        // contains compares with equals, so a new AppBarOffsetListener instance is skipped only
        // when AppBarOffsetListener equals one already in the list.
        if (!offsetListeners.contains(offsetChangedListener)) {
            offsetListeners.add(offsetChangedListener);
        }


        ((FragmentListBinding) binding).swipeRefresh.setRefreshGestureAllowed(new ListLambda(this, (byte) 0));
        ((FragmentListBinding) binding).swipeRefresh.setOnChildScrollUpCallback(new ListActionHandler(this));
        ((FragmentListBinding) binding).swipeRefresh.setDistanceToTriggerSync(Dimens.dp(160));
        // The app bar is read as a plain View, because only its layout state and height are needed
        // here.
        View appBar = ((FragmentListBinding) binding).appbar;
        // When the bar is laid out and no new layout is pending, its height is final and the
        // offsets can be set now. For example, if Dimens.dp(24) returns 63 and the bar is 147
        // high, spinnerOffsetEnd becomes 210.
        if (appBar.isLaidOut() && !appBar.isLayoutRequested()) {
            // Place the refresh spinner and label below the app bar
            RefreshLayoutBase refreshLayout = ((FragmentListBinding) binding).swipeRefresh;
            int appBarHeight = ((FragmentListBinding) binding).appbar.getHeight();
            refreshLayout.spinnerOffsetEnd = Dimens.dp(24) + appBarHeight;
            // The circle view is invalidated so it redraws at the new offset straight away.
            refreshLayout.circleView.invalidate();
            ((FragmentListBinding) binding).refreshLabel.setTranslationY((float) (Dimens.dp(76) + ((FragmentListBinding) binding).appbar.getHeight()));
        } else {
            // Otherwise the offsets wait for a layout change on the bar, handled by a
            // LayoutChangeListener holding this fragment.
            appBar.addOnLayoutChangeListener(new LayoutChangeListener(this, (byte) 1));
        }

        ((FragmentListBinding) binding).swipeRefresh.setColorSchemeColors(Themes.resolveColor(
                requireContext(),
                R.attr.colorPrimary,
                requireContext().getColor(android.R.color.white)
        ));

        ((FragmentListBinding) binding).swipeRefresh.setProgressBackgroundColorSchemeColor(Themes.resolveColor(
                requireContext(),
                R.attr.colorSurfaceContainer,
                requireContext().getColor(android.R.color.white)
        ));

        ((FragmentListBinding) binding).swipeRefresh.setOnRefreshListener(new ListActionHandler(this));

        ((FragmentListBinding) binding).toolbar.setOnMenuItemClickListener(new ListActionHandler(this));

        ((FragmentListBinding) binding).favouriteFilter.setOnClickListener(new ClickListener(this, (byte) 0));


        // Every control, from the favourite filter to the error view's retry button, gets its own
        // ClickListener holding this fragment, told apart only by its byte tag.
        var downloadButton = ((FragmentListBinding) binding).downloadFavouriteFonts;
        ClickListener clickListener = new ClickListener(this, (byte) 1);
        downloadButton.setOnClickListener(clickListener);


        ((FragmentListBinding) binding).sortFilter.setOnClickListener(new ClickListener(this, (byte) 2));

        ((FragmentListBinding) binding).categoryFilter.setOnClickListener(new ClickListener(this, (byte) 3));

        ((FragmentListBinding) binding).languageFilter.setOnClickListener(new ClickListener(this, (byte) 4));

        ((FragmentListBinding) binding).propFilter.setOnClickListener(new ClickListener(this, (byte) 5));

        ((FragmentListBinding) binding).resetFilters.setOnClickListener(new ClickListener(this, (byte) 6));

        ((FragmentListBinding) binding).clearFiltersButton.setOnClickListener(new ClickListener(this, (byte) 7));

        ((MaterialButton) ((FragmentListBinding) binding).errorView.retryButton).setOnClickListener(new ClickListener(this, (byte) 8));

        // Launched after the adapter is attached and every listener is set, in the view
        // lifecycle's scope, so loading into this adapter is cancelled with the view.
        CoroutineLauncher.launch(ScopeProvider.lifecycleScope(getViewLifecycleOwner()), null, null,
                new AdapterLoader(this, fontListAdapter, null,
                        (byte) 4), 3);
    }

    /**
     * Returns the binding for a freshly inflated fragment_list layout, or ends in the exception at
     * the bottom when any required view is absent. Each found view is cast to the type the binding
     * expects, so a view of another type throws ClassCastException instead.
     */
    @Override
    public final ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false: parent only supplies layout params, and the view is returned
        // unattached.
        View inflatedView = inflater.inflate(R.layout.fragment_list, parent, false);
        // Each lookup first stores its ID in viewId. When a lookup fails, the exception at the end names
        // that first missing view.
        int viewId = R.id.appbar;
        AppBarLayout appbar = (AppBarLayout) ViewBinder.findRequiredView(inflatedView, R.id.appbar);
        if (appbar != null) {
            viewId = R.id.category_filter;
            Chip categoryFilter = (Chip) ViewBinder.findRequiredView(inflatedView, R.id.category_filter);
            if (categoryFilter != null) {
                viewId = R.id.clear_filters_button;
                MaterialButton clearFiltersButton = (MaterialButton) ViewBinder.findRequiredView(inflatedView, R.id.clear_filters_button);
                if (clearFiltersButton != null) {
                    viewId = R.id.download_favourite_fonts;
                    MaterialButton downloadFavouriteFonts = (MaterialButton) ViewBinder.findRequiredView(inflatedView, R.id.download_favourite_fonts);
                    if (downloadFavouriteFonts != null) {
                        viewId = R.id.empty_view;
                        LinearLayout emptyView = (LinearLayout) ViewBinder.findRequiredView(inflatedView, R.id.empty_view);
                        if (emptyView != null) {
                            viewId = R.id.empty_view_text;
                            TextView emptyViewText = (TextView) ViewBinder.findRequiredView(inflatedView, R.id.empty_view_text);
                            if (emptyViewText != null) {
                                viewId = R.id.error_view;
                                View errorView = ViewBinder.findRequiredView(inflatedView, R.id.error_view);
                                if (errorView != null) {
                                    // The error view's children are looked up inside the error
                                    // view and reported on their own, so the reported ID is the
                                    // child's.
                                    int childId = R.id.error_message;
                                    TextView errorMessage = (TextView) ViewBinder.findRequiredView(errorView, R.id.error_message);
                                    if (errorMessage == null) {
                                        String missingName = errorView.getResources().getResourceName(childId);
                                        ThrowHelper.nullPointer("Missing required view with ID: ".concat(missingName));
                                        return null;
                                    }
                                    childId = R.id.retry_button;
                                    MaterialButton retry = (MaterialButton) ViewBinder.findRequiredView(errorView, R.id.retry_button);
                                    if (retry == null) {
                                        String missingName = errorView.getResources().getResourceName(childId);
                                        ThrowHelper.nullPointer("Missing required view with ID: ".concat(missingName));
                                        return null;
                                    }
                                    // The error view itself is cast to LinearLayout for the
                                    // ErrorBinding, so that view's root must be a LinearLayout.
                                    ErrorBinding errorBinding = new ErrorBinding((LinearLayout) errorView, retry, (byte) 24);
                                    viewId = R.id.favourite_filter;
                                    MaterialButton favouriteFilter = (MaterialButton) ViewBinder.findRequiredView(inflatedView, R.id.favourite_filter);
                                    if (favouriteFilter != null) {
                                        viewId = R.id.filter_count;
                                        BadgeView filterCount = (BadgeView) ViewBinder.findRequiredView(inflatedView, R.id.filter_count);
                                        if (filterCount != null) {
                                            viewId = R.id.filters;
                                            LinearLayout filters = (LinearLayout) ViewBinder.findRequiredView(inflatedView, R.id.filters);
                                            if (filters != null) {
                                                viewId = R.id.font_list;
                                                BoundedRecyclerView fontList = (BoundedRecyclerView) ViewBinder.findRequiredView(inflatedView, R.id.font_list);
                                                if (fontList != null) {
                                                    viewId = R.id.language_filter;
                                                    Chip languageFilter = (Chip) ViewBinder.findRequiredView(inflatedView, R.id.language_filter);
                                                    if (languageFilter != null) {
                                                        // The inflated root is cast directly and needs no
                                                        // lookup, so the layout's root must be a
                                                        // ProtectionLayout.
                                                        ProtectionLayout rootLayout = (ProtectionLayout) inflatedView;
                                                        viewId = R.id.progress;
                                                        CircularProgressIndicator progress = (CircularProgressIndicator) ViewBinder.findRequiredView(inflatedView, R.id.progress);
                                                        if (progress != null) {
                                                            viewId = R.id.prop_filter;
                                                            Chip propFilter = (Chip) ViewBinder.findRequiredView(inflatedView, R.id.prop_filter);
                                                            if (propFilter != null) {
                                                                viewId = R.id.refresh_label;
                                                                TextView refreshLabel = (TextView) ViewBinder.findRequiredView(inflatedView, R.id.refresh_label);
                                                                if (refreshLabel != null) {
                                                                    viewId = R.id.reset_filters;
                                                                    MaterialButton resetFilters = (MaterialButton) ViewBinder.findRequiredView(inflatedView, R.id.reset_filters);
                                                                    if (resetFilters != null) {
                                                                        viewId = R.id.reset_filters_container;
                                                                        FrameLayout resetFiltersContainer = (FrameLayout) ViewBinder.findRequiredView(inflatedView, R.id.reset_filters_container);
                                                                        if (resetFiltersContainer != null) {
                                                                            viewId = R.id.sort_filter;
                                                                            Chip sortFilter = (Chip) ViewBinder.findRequiredView(inflatedView, R.id.sort_filter);
                                                                            if (sortFilter != null) {
                                                                                viewId = R.id.swipe_refresh;
                                                                                ListSwipeRefreshLayout swipeRefresh = (ListSwipeRefreshLayout) ViewBinder.findRequiredView(inflatedView, R.id.swipe_refresh);
                                                                                if (swipeRefresh != null) {
                                                                                    viewId = R.id.toolbar;
                                                                                    MaterialToolbar toolbar = (MaterialToolbar) ViewBinder.findRequiredView(inflatedView, R.id.toolbar);
                                                                                    if (toolbar != null) {
                                                                                        // rootLayout is passed twice, once as the binding's
                                                                                        // root and once as the rootLayout field, which
                                                                                        // onViewCreated uses for insets.
                                                                                        return new FragmentListBinding(rootLayout, appbar, categoryFilter,
                                                                                                clearFiltersButton, downloadFavouriteFonts, emptyView, errorBinding, favouriteFilter,
                                                                                                filterCount, fontList, languageFilter, rootLayout,
                                                                                                progress, propFilter, refreshLabel, resetFilters,
                                                                                                resetFiltersContainer, sortFilter, swipeRefresh, toolbar);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any missing required view ends here: a NullPointerException names the missing view's
        // resource.
        String missingName = inflatedView.getResources().getResourceName(viewId);
        // For example, when only the toolbar lookup fails, viewId was last set to R.id.toolbar and
        // the message names that resource.
        ThrowHelper.nullPointer("Missing required view with ID: ".concat(missingName));
        return null;
    }

    /**
     * Reads viewModelHolder on every call; the cast holds because the container was built with
     * ListViewModel's class.
     */
    public final ListViewModel getViewModel() {
        return (ListViewModel) viewModelHolder.getValue();
    }

    /**
     * True when the list shows its start. The first visible position comes from the layout
     * manager: -1 when nothing is visible, and 0 when the manager is not a LinearLayoutManager.
     * Position 0 is the header and position 1 the first font, so positions up to 1 still count as
     * the top, and child 0's top edge then decides.
     */
    public final boolean isListAtTop() {
        BoundedRecyclerView fontList = ((FragmentListBinding) binding).fontList;
        RecyclerLayoutManager layoutManager = fontList.getLayoutManager();
        LinearLayoutManager linearLayoutManager = null;
        if (layoutManager instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) layoutManager;
        }

        int firstVisible;
        if (linearLayoutManager != null) {
            View firstVisibleView = linearLayoutManager.findOneVisibleChild(0, linearLayoutManager.getChildCount(), false);
            firstVisible = firstVisibleView == null ? -1 : RecyclerLayoutManager.getPosition(firstVisibleView);
        } else {
            firstVisible = 0;
        }
        // Examples: first visible position 3 gives false; position 1 with child 0's top at -20
        // gives false; position 0 with top 0 gives true; no children gives true.
        if (firstVisible <= 1) {
            View firstChild = ((FragmentListBinding) binding).fontList.getChildAt(0);
            return firstChild == null || firstChild.getTop() >= 0;
        } else {
            return false;
        }
    }

    public final boolean isLoadingOrEmpty() {
        ListViewModel viewModel = getViewModel();
        // getValue reads the current state at call time; nothing is observed.
        ListUiState uiState = (ListUiState) viewModel.state.listState.getValue();
        // Either flag alone is enough, so a loading list that already has items still returns
        // true.
        return uiState.loading || uiState.empty;
    }


    @Override
    public final void onFontSelected(FontItem fontItem) {
        ListViewModel viewModel = getViewModel();
        CoroutineLauncher.launch(Helpers.viewModelScope(viewModel), null, null, new SelectFont(viewModel, fontItem, null, (byte) 19), 3);
    }

    /**
     * Returns true when startActivity returns normally and false when it throws anything,
     * ActivityNotFoundException included, so callers can fall back without catching. result is
     * true on success and a Failure on a throw; exceptionOrNull finds the Failure and result
     * becomes false. Because Throwable is caught, Errors are turned into false as well.
     */
    public final boolean tryStartActivity(Intent intent) {
        Object result;
        try {
            result = true;
            startActivity(intent);
        } catch (Throwable e) {
            result = new Failure(e);
        }

        Throwable exceptionOrNull = ResultUtils.exceptionOrNull(result);
        if (exceptionOrNull != null) {
            result = false;
        }

        return (Boolean) result;
    }

    @Override
    public final void onFilterResult(FilterResult result) {
        // Items are used as an unchecked List. The key must be a non-null String, because the
        // switch calls hashCode on it.
        List items = (List) result.items;
        String key = (String) result.key;
        // Keys other than the three filters are ignored. Each filter launches on the view model's
        // scope, so the update is not cancelled with the view.
        switch (key) {
            case "LANGUAGE_FILTER": {
                ListViewModel viewModel = getViewModel();
                CoroutineLauncher.launch(Helpers.viewModelScope(viewModel), null, null, new FilterCollector(viewModel, items, null,
                        (byte) 1), 3);
                break;
            }
            case "CATEGORY_FILTER": {
                ListViewModel viewModel = getViewModel();
                CoroutineLauncher.launch(Helpers.viewModelScope(viewModel), null, null, new FilterCollector(viewModel, items, null,
                        (byte) 0), 3);
                break;
            }
            // Sort results take the same FilterCollector path as the two filters, told apart only
            // by the tag passed to it.
            case "SORT_FILTER": {
                ListViewModel viewModel = getViewModel();
                CoroutineLauncher.launch(Helpers.viewModelScope(viewModel), null, null, new FilterCollector(viewModel, items, null,
                        (byte) 2), 3);
                break;
            }
        }

    }

    static {
        // Documents/Fonts folder on the primary external storage
        fontsFolderUri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2FFonts");
    }
}
