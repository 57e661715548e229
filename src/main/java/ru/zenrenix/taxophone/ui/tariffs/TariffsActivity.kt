/*
 * Shows the tariffs screen: onCreate binds views, injects the presenter and view, gives the view
 * the top bar and this activity as its back callback, places the view in the container and links
 * it to the presenter, which runs from create until destroy.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.common.base.BaseScreen
import ru.zenrenix.taxophone.common.base.Callback
import ru.zenrenix.taxophone.di.component.TariffsComponent
import ru.zenrenix.taxophone.di.tariffs.TariffsModule
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class TariffsActivity : BaseScreen(), Callback {

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            val starter = Intent(context, TariffsActivity::class.java)
            // With a null context nothing is started.
            context?.startActivity(starter)
        }
    }

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: TariffsPresenter

    @Inject
    lateinit var view: TariffsViewContract


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)

        // Must come before any use of presenter or view, because reading those lateinit fields
        // earlier throws.
        injectDependencies()
        view.setup(topBarView, this)

        // The injected contract must also be a View, or this cast throws.
        showContent(container.id, view as View)
        presenter.onResult(view)
        presenter.onStart()
        presenter.initialize()
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    fun injectDependencies() {
        TariffsComponent.builder()
            .tariffsModule(TariffsModule(this))
            .build()
            .inject(this)
    }


    /**
     * Runs when the view fires the Callback given in setup, acting as a back press.
     */
    override fun call() {
        onBackPressed()
    }
}
