/*
 * Only builds its view from fragment_help; the fragment keeps no state and adds no listeners.
 */
package about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ixtafen.quicksketchdrawplus.R

/**
 * Shows the help screen: a short text on the sketch tools.
 */
class HelpFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_help, container, false)
    }
}
