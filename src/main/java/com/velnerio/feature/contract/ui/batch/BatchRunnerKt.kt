package com.velnerio.feature.contract.ui.batch
