javascript:(function () {
    window.prepareVideo = function () {
        var videos = document.querySelectorAll('video');
        for (var i = 0; i < videos.length; i++) {
            var post = videos[i].closest('article') || videos[i].parentElement;
            if (post.dataset.fbdownloader) continue;
            var link = post.querySelector('a[href*="/p/"]');
            var match = (link ? link.href : window.location.href).match(/^(.*\/p\/[^\/?]+\/)/);
            if (!match) continue;
            post.dataset.fbdownloader = '1';
            (function (permalink) {
                post.addEventListener('click', function () {
                    FBDownloader.processInstaVideo(permalink + '?__a=1');
                });
            })(match[1]);
        }
    };
    prepareVideo();
})()
