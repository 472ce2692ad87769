package com.dorvitor.english;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;

/**
 * The share item's action view: a button for the most used share target (the model's default
 * activity) and a button that opens a popup list of all targets of the share intent. It is laid out
 * from ABS's abs__activity_chooser_view; the list rows come from ChooserListAdapter, the clicks go
 * to ChooserListener, and a long click on the default button picks a new default.
 */
final class ActivityChooserView extends ViewGroup
{
	/** Rows shown before the "see all" footer. */
	private static final int INITIAL_ACTIVITY_COUNT = 4;

	/** Row highlighting (setActivated) is there from Honeycomb on. */
	static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/** The provider told when the popup opens and closes. */
	ActionProvider provider;

	/** The popup's rows. */
	final ChooserListAdapter adapter;

	/** The expand button that opens the popup. */
	final FrameLayout expandActivityOverflowButton;

	/** The default target's button. */
	final FrameLayout defaultActivityButton;

	/** Registered on the model while attached; redraws the rows when the targets change. */
	final DataSetObserver modelDataSetObserver = new ChooserDataSetObserver( this );

	/** Told by ChooserListener when the popup closes; nothing sets it, so it stays null. */
	PopupWindow.OnDismissListener onDismissListener;

	/** True while the popup was opened by a long click to pick a new default. */
	boolean isSelectingDefaultActivity;

	/** Rows the popup opens with. */
	int initialActivityCount = INITIAL_ACTIVITY_COUNT;

	final Context context;

	private final ChooserListener callbacks = new ChooserListener( this, (byte) 0 );
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ChooserLayoutListener( this );
	private final View content;
	private final Drawable contentBackground;
	private final ImageView expandImage;
	private final ImageView defaultImage;
	private final int popupMaxWidth;
	private IcsListPopupWindow popup;

	ActivityChooserView( Context context )
	{
		super( context );
		this.context = context;
		LayoutInflater.from( context ).inflate( R.layout.abs__activity_chooser_view, this, true );
		content = findViewById( R.id.abs__activity_chooser_view_content );
		contentBackground = content.getBackground();

		defaultActivityButton = (FrameLayout) findViewById( R.id.abs__default_activity_button );
		defaultActivityButton.setOnClickListener( callbacks );
		defaultActivityButton.setOnLongClickListener( callbacks );
		defaultImage = (ImageView) defaultActivityButton.findViewById( R.id.abs__image );

		expandActivityOverflowButton = (FrameLayout) findViewById( R.id.abs__expand_activities_button );
		expandActivityOverflowButton.setOnClickListener( callbacks );
		expandImage = (ImageView) expandActivityOverflowButton.findViewById( R.id.abs__image );

		adapter = new ChooserListAdapter( this, (byte) 0 );
		adapter.registerDataSetObserver( new ChooserDataObserver( this ) );

		Resources res = context.getResources();
		popupMaxWidth = Math.max( res.getDisplayMetrics().widthPixels / 2,
				res.getDimensionPixelSize( R.dimen.abs__config_prefDialogWidth ) );
	}

	void setActivityChooserModel( IntentChooserModel model )
	{
		adapter.setDataModel( model );
		if ( isShowingPopup() )
		{
			dismissPopup();
			showPopupUnchecked( this, initialActivityCount );
		}
	}

	void setProvider( ActionProvider provider )
	{
		this.provider = provider;
	}

	void setExpandActivityOverflowButtonDrawable( Drawable drawable )
	{
		expandImage.setImageDrawable( drawable );
	}

	void setExpandActivityOverflowButtonContentDescription( int resId )
	{
		expandImage.setContentDescription( context.getString( resId ) );
	}

	/**
	 * Closes the popup.
	 */
	void dismissPopup()
	{
		if ( isShowingPopup() )
		{
			getListPopupWindow().dismiss();
			ViewTreeObserver observer = getViewTreeObserver();
			if ( observer.isAlive() )
			{
				observer.removeGlobalOnLayoutListener( layoutListener );
			}
		}
	}

	/** Whether the popup is showing. */
	boolean isShowingPopup()
	{
		return getListPopupWindow().isShowing();
	}

	/** The popup, made on first use. */
	IcsListPopupWindow getListPopupWindow()
	{
		if ( popup == null )
		{
			popup = new IcsListPopupWindow( getContext() );
			popup.setAdapter( adapter );
			popup.setAnchorView( this );
			popup.setModal( true );
			popup.setOnItemClickListener( callbacks );
			popup.setOnDismissListener( callbacks );
		}
		return popup;
	}

	/**
	 * Opens the popup with at most maxActivityCount rows; with more targets than that, the last row
	 * is the "see all" footer. The default target is listed only when its button is hidden or a new
	 * default is being picked.
	 */
	static void showPopupUnchecked( ActivityChooserView view, int maxActivityCount )
	{
		if ( view.adapter.getDataModel() == null )
		{
			throw new IllegalStateException( "No data model." );
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener( view.layoutListener );

		boolean defaultShown = view.defaultActivityButton.getVisibility() == VISIBLE;
		int activityCount = view.adapter.getActivityCount();
		int offset = defaultShown ? 1 : 0;
		if ( maxActivityCount != Integer.MAX_VALUE && activityCount > maxActivityCount + offset )
		{
			view.adapter.setShowFooter( true );
			view.adapter.setMaxActivities( maxActivityCount - 1 );
		}
		else
		{
			view.adapter.setShowFooter( false );
			view.adapter.setMaxActivities( maxActivityCount );
		}

		IcsListPopupWindow popup = view.getListPopupWindow();
		if ( !popup.isShowing() )
		{
			if ( view.isSelectingDefaultActivity || !defaultShown )
			{
				view.adapter.setDefaultFlags( true, defaultShown );
			}
			else
			{
				view.adapter.setDefaultFlags( false, false );
			}
			popup.setContentWidth( Math.min( view.adapter.measureContentWidth(), view.popupMaxWidth ) );
			popup.show();
			if ( view.provider != null )
			{
				view.provider.subUiVisibilityChanged( true );
			}
			popup.getListView().setContentDescription(
					view.context.getString( R.string.abs__activitychooserview_choose_application ) );
		}
	}

	/**
	 * Follows the model: the expand button is enabled while there are targets, and the default
	 * button shows the default target's icon while there is one.
	 */
	static void updateAppearance( ActivityChooserView view )
	{
		view.expandActivityOverflowButton.setEnabled( view.adapter.getCount() > 0 );
		if ( view.adapter.getActivityCount() > 0 )
		{
			view.defaultActivityButton.setVisibility( VISIBLE );
			ResolveInfo activity = view.adapter.getDefaultActivity();
			PackageManager pm = view.context.getPackageManager();
			view.defaultImage.setImageDrawable( activity.loadIcon( pm ) );
			view.defaultActivityButton.setContentDescription( view.context.getString(
					R.string.abs__shareactionprovider_share_with_application, activity.loadLabel( pm ) ) );
			view.content.setBackgroundDrawable( view.contentBackground );
		}
		else
		{
			view.defaultActivityButton.setVisibility( GONE );
			view.content.setBackgroundDrawable( null );
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IntentChooserModel model = adapter.getDataModel();
		if ( model != null )
		{
			model.registerObserver( modelDataSetObserver );
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		IntentChooserModel model = adapter.getDataModel();
		if ( model != null )
		{
			// Not registered when the model came while the view was hidden.
			try
			{
				model.unregisterObserver( modelDataSetObserver );
			}
			catch ( IllegalStateException e )
			{
			}
		}
		ViewTreeObserver observer = getViewTreeObserver();
		if ( observer.isAlive() )
		{
			observer.removeGlobalOnLayoutListener( layoutListener );
		}
	}

	/**
	 * Without the default button the view takes the full height given, like an action button.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		if ( defaultActivityButton.getVisibility() != VISIBLE )
		{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( heightMeasureSpec ),
					MeasureSpec.EXACTLY );
		}
		measureChild( content, widthMeasureSpec, heightMeasureSpec );
		setMeasuredDimension( content.getMeasuredWidth(), content.getMeasuredHeight() );
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		content.layout( 0, 0, right - left, bottom - top );
		if ( isShowingPopup() )
		{
			showPopupUnchecked( this, adapter.getMaxActivities() );
		}
		else
		{
			dismissPopup();
		}
	}
}
