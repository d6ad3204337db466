"document.body.style.margin = \"0\";"
