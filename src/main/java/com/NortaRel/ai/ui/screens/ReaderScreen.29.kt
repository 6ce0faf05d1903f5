package com.NortaRel.ai.ui.screens
