/*
 * Hosts the main screen through view binding and ties its lifecycle to the activity's state
 * handling. Each start asks MainActivity to load state and each stop asks it to save state, while
 * an added Reset menu entry calls its refresh method.
 */
package com.fenrevio.projectilephysics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenrevio.projectilephysics.databinding.FragmentFirstBinding

/**
 * A simple [Fragment] subclass.
 */
class FirstFragment : Fragment() {
    private var _binding: FragmentFirstBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    lateinit var refreshMenu: MenuItem

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The returned item is kept so onOptionsItemSelected can match it by reference; it exists
        // only once the menu has been built.
        refreshMenu = menu.add("Reset")
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item == refreshMenu) {
            (activity as MainActivity).refresh();
            return true
        }
        return super.onOptionsItemSelected(item);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Opting into the options menu here is what makes onCreateOptionsMenu run at all.
        setHasOptionsMenu(true)
        _binding = FragmentFirstBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        (activity as MainActivity).loadState()
    }

    override fun onStop() {
        (activity as MainActivity).saveState()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view tree be freed while the fragment instance itself
        // survives.
        _binding = null
    }
}
