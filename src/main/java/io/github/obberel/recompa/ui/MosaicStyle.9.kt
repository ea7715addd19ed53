package io.github.obberel.recompa.ui
