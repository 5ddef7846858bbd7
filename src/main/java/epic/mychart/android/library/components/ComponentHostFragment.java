package epic.mychart.android.library.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;

/**
 * Wraps a component's fragment so that it can be placed wherever a plain fragment goes: the
 * component's fragment is shown as a child of this one.
 */
public class ComponentHostFragment extends Fragment
{
    private static final String TAG_COMPONENT = ".components.ComponentHostFragment#TAG_COMPONENT";

    /**
     * The component's fragment until it is added; after that the child fragment manager keeps it.
     */
    private Fragment mComponentFragment;

    public static ComponentHostFragment newInstance(Fragment componentFragment)
    {
        ComponentHostFragment fragment = new ComponentHostFragment();
        fragment.mComponentFragment = componentFragment;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The id is the container that the add transaction and a restored child are placed into.
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setId(R.id.wp_component_host_container);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The tag check keeps a second copy from being added when the child fragment manager has
        // already restored the component after the host was recreated.
        if (mComponentFragment != null && getChildFragmentManager().findFragmentByTag(TAG_COMPONENT) == null)
        {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.wp_component_host_container, mComponentFragment, TAG_COMPONENT)
                    .commit();
        }
        // Cleared once added because the child fragment manager owns the component from here on. A
        // later view of this host finds the component by its tag.
        mComponentFragment = null;
    }
}
