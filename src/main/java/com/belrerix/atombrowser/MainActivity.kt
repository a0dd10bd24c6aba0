/*
 * Acts as a timed splash screen: it shows its layout, runs one animation resource on both the
 * image and the text, then opens Welcome after a delay.
 */
package com.belrerix.atombrowser

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val animation: Animation = AnimationUtils.loadAnimation(this@MainActivity, R.anim.inter)
        findViewById<ImageView>(R.id.images).startAnimation(animation)
        findViewById<TextView>(R.id.text).startAnimation(animation)

        val welcome = Intent(this@MainActivity, Welcome::class.java)

        // Handler() binds to the looper of the calling thread, which here is the main thread, and
        // the block runs once after 2000 ms.
        Handler().postDelayed({
            startActivity(welcome)
            // Finishing the splash keeps it off the back stack, so pressing back from Welcome does
            // not return here.
            finish()
        }, 2000)
    }
}
