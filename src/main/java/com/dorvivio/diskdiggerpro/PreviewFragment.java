/*
 * Shows a sliding preview panel for one recovered file inside DigDeeperActivity. loadFile hides
 * the image and info text, shows the progress bar and starts an ImageLoadThread for the file;
 * updateInfo, given a Bundle, reveals the info text and image and hides the progress bar. The
 * panel container is looked up in the activity in onActivityCreated and starts hidden, so the
 * container methods rely on that step having run. Showing and hiding go through slide animations
 * whose listeners are separate classes.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.asda.fger.R;

public class PreviewFragment extends Fragment {
	
	ImagePreviewView imagePreview;

	private ProgressBar progressBar;
	private TextView infoText;
	
	/**
	 * Set in onActivityCreated; it is also the context for loading animations.
	 */
	DigDeeperActivity activity;
	
	RecoveredFile file;
	
	/**
	 * The panel view belongs to the activity's layout, not to the view this fragment inflates.
	 */
	View container;
	
	/**
	 * The info text is shown only when the bundle holds an "info" string; the image is revealed
	 * either way, and any exception is printed and swallowed.
	 */
	final void updateInfo(Bundle bundle)
	{
		try
		{
			String infoStr = bundle.getString("info");
			if(infoStr != null)
			{
				infoText.setText(infoStr);
				infoText.setVisibility(View.VISIBLE);
			}
			imagePreview.setVisibility(View.VISIBLE);
			imagePreview.invalidate();
			progressBar.setVisibility(View.INVISIBLE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void showContainer()
	{
		// Animates only when not already visible, so repeated calls do not restart the slide.
		if(container.getVisibility() != View.VISIBLE)
		{
			Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_vert_up);
			anim.setAnimationListener(new SlideUpListener(this));
			container.startAnimation(anim);
		}
	}
	
	public void hideContainer()
	{
		// Animates only when not already gone, mirroring showContainer.
		if(container.getVisibility() != View.GONE)
		{
			Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_vert_down);
			anim.setAnimationListener(new SlideDownListener(this));
			container.startAnimation(anim);
		}
	}
	
	public boolean isContainerVisible()
	{
		return container.getVisibility() == View.VISIBLE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_preview, container, false);
		
		imagePreview = (ImagePreviewView)v.findViewById(R.id.preview_image);
		progressBar = (ProgressBar)v.findViewById(R.id.preview_progress_bar);
		infoText = (TextView)v.findViewById(R.id.info_text);
				
		Toolbar toolbar = (Toolbar)v.findViewById(R.id.preview_toolbar);
		
		toolbar.inflateMenu(R.menu.menu_preview);
		toolbar.setOnMenuItemClickListener(new PreviewMenuListener(this));
		// The toolbar shows no navigation icon, only the preview menu.
		toolbar.setNavigationIcon(null);
		
		return v;
	}
	
	public void setContainerHeight(int height)
	{
		// The cast requires the container's parent to give it FrameLayout parameters; other
		// parameter types throw ClassCastException.
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) container.getLayoutParams();
		p.height = height;
		container.setLayoutParams(p);	
	}

	public void loadFile(RecoveredFile file)
	{		
		this.file = file;
		try
		{
			imagePreview.setVisibility(View.INVISIBLE);
			infoText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			// The image is loaded off the UI thread at maximum thread priority.
			Thread t = new ImageLoadThread(this, file);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setContainerVisibility(int value)
	{
		container.setVisibility(value);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		
		activity = (DigDeeperActivity)getActivity();
		container = activity.findViewById(R.id.preview_fragment_container);
		container.setOnClickListener(new ContainerClickListener(this));
		// Starting gone means the first showContainer call runs the slide-up animation.
		container.setVisibility(View.GONE);
	} 

	@Override 
	public void onViewStateRestored(Bundle savedInstanceState) { 
		super.onViewStateRestored(savedInstanceState);
	} 

	@Override
	public void onResume() { 
		super.onResume();
	} 

	@Override
	public void onPause() { 
		super.onPause();
	}

}
