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
 * to ChooserListener, and a long click on the default button picks a new default. The one-letter
 * members are the names the chooser parts use.
 */
final class ActivityChooserView extends ViewGroup
{
	/** Rows shown before the "see all" footer. */
	private static final int INITIAL_ACTIVITY_COUNT = 4;

	/** Row highlighting (setActivated) is there from Honeycomb on. */
	static final boolean t = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/** The provider told when the popup opens and closes. */
	ActionProvider a;

	/** The popup's rows. */
	final ChooserListAdapter b;

	/** The expand button that opens the popup. */
	final FrameLayout f;

	/** The default target's button. */
	final FrameLayout h;

	/** Registered on the model while attached; redraws the rows when the targets change. */
	final DataSetObserver k = new ChooserDataSetObserver( this );

	/** Told by ChooserListener when the popup closes; nothing sets it, so it stays null. */
	PopupWindow.OnDismissListener n;

	/** True while the popup was opened by a long click to pick a new default. */
	boolean o;

	/** Rows the popup opens with. */
	int p = INITIAL_ACTIVITY_COUNT;

	final Context s;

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
		s = context;
		LayoutInflater.from( context ).inflate( R.layout.abs__activity_chooser_view, this, true );
		content = findViewById( R.id.abs__activity_chooser_view_content );
		contentBackground = content.getBackground();

		h = (FrameLayout) findViewById( R.id.abs__default_activity_button );
		h.setOnClickListener( callbacks );
		h.setOnLongClickListener( callbacks );
		defaultImage = (ImageView) h.findViewById( R.id.abs__image );

		f = (FrameLayout) findViewById( R.id.abs__expand_activities_button );
		f.setOnClickListener( callbacks );
		expandImage = (ImageView) f.findViewById( R.id.abs__image );

		b = new ChooserListAdapter( this, (byte) 0 );
		b.registerDataSetObserver( new ChooserDataObserver( this ) );

		Resources res = context.getResources();
		popupMaxWidth = Math.max( res.getDisplayMetrics().widthPixels / 2,
				res.getDimensionPixelSize( R.dimen.abs__config_prefDialogWidth ) );
	}

	void setActivityChooserModel( IntentChooserModel model )
	{
		b.setDataModel( model );
		if ( c() )
		{
			b();
			access$2500( this, p );
		}
	}

	void setProvider( ActionProvider provider )
	{
		a = provider;
	}

	void setExpandActivityOverflowButtonDrawable( Drawable drawable )
	{
		expandImage.setImageDrawable( drawable );
	}

	void setExpandActivityOverflowButtonContentDescription( int resId )
	{
		expandImage.setContentDescription( s.getString( resId ) );
	}

	/**
	 * Closes the popup.
	 */
	void b()
	{
		if ( c() )
		{
			f().dismiss();
			ViewTreeObserver observer = getViewTreeObserver();
			if ( observer.isAlive() )
			{
				observer.removeGlobalOnLayoutListener( layoutListener );
			}
		}
	}

	/** Whether the popup is showing. */
	boolean c()
	{
		return f().isShowing();
	}

	/** The popup, made on first use. */
	IcsListPopupWindow f()
	{
		if ( popup == null )
		{
			popup = new IcsListPopupWindow( getContext() );
			popup.setAdapter( b );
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
	static void access$2500( ActivityChooserView view, int maxActivityCount )
	{
		if ( view.b.getDataModel() == null )
		{
			throw new IllegalStateException( "No data model." );
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener( view.layoutListener );

		boolean defaultShown = view.h.getVisibility() == VISIBLE;
		int activityCount = view.b.getActivityCount();
		int offset = defaultShown ? 1 : 0;
		if ( maxActivityCount != Integer.MAX_VALUE && activityCount > maxActivityCount + offset )
		{
			view.b.setShowFooter( true );
			view.b.setMaxActivities( maxActivityCount - 1 );
		}
		else
		{
			view.b.setShowFooter( false );
			view.b.setMaxActivities( maxActivityCount );
		}

		IcsListPopupWindow popup = view.f();
		if ( !popup.isShowing() )
		{
			if ( view.o || !defaultShown )
			{
				view.b.setDefaultFlags( true, defaultShown );
			}
			else
			{
				view.b.setDefaultFlags( false, false );
			}
			popup.setContentWidth( Math.min( view.b.measureContentWidth(), view.popupMaxWidth ) );
			popup.show();
			if ( view.a != null )
			{
				view.a.subUiVisibilityChanged( true );
			}
			popup.getListView().setContentDescription(
					view.s.getString( R.string.abs__activitychooserview_choose_application ) );
		}
	}

	/**
	 * Follows the model: the expand button is enabled while there are targets, and the default
	 * button shows the default target's icon while there is one.
	 */
	static void access$2800( ActivityChooserView view )
	{
		view.f.setEnabled( view.b.getCount() > 0 );
		if ( view.b.getActivityCount() > 0 )
		{
			view.h.setVisibility( VISIBLE );
			ResolveInfo activity = view.b.getDefaultActivity();
			PackageManager pm = view.s.getPackageManager();
			view.defaultImage.setImageDrawable( activity.loadIcon( pm ) );
			view.h.setContentDescription( view.s.getString(
					R.string.abs__shareactionprovider_share_with_application, activity.loadLabel( pm ) ) );
			view.content.setBackgroundDrawable( view.contentBackground );
		}
		else
		{
			view.h.setVisibility( GONE );
			view.content.setBackgroundDrawable( null );
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IntentChooserModel model = b.getDataModel();
		if ( model != null )
		{
			model.registerObserver( k );
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		IntentChooserModel model = b.getDataModel();
		if ( model != null )
		{
			// Not registered when the model came while the view was hidden.
			try
			{
				model.unregisterObserver( k );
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
		if ( h.getVisibility() != VISIBLE )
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
		if ( c() )
		{
			access$2500( this, b.getMaxActivities() );
		}
		else
		{
			b();
		}
	}
}
