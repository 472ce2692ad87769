package com.dorvitor.english;
